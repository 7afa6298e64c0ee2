package com.ralvalor.sdwan.ui

internal class SettingsPaneMtuFilter(

    private val ui: RalvalorUi,

) : Function1<String, Unit> {
    /**
     * Non-digit characters are dropped, so pasting "1,400" stores "1400"; an empty result is
     * stored as is.
     */
    override fun invoke(it: String) {
        ui.mtu = it.filter { c -> c.isDigit() }
    }
}
