package com.ralvalor.sdwan.ui

internal class SettingsPaneAutoConnect(

    private val ui: RalvalorUi,

) : Function1<Boolean, Unit> {
    /**
     * Stores the switch value as given, with no side effect beyond ui.autoConnect.
     */
    override fun invoke(it: Boolean) {
        ui.autoConnect = it
    }
}
