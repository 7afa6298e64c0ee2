/*
 * Function object that copies each Boolean it receives into ui.autoConnect.
 */
package com.ralvalor.sdwan.ui

internal class SettingsPaneAutoConnect(
    private val ui: RalvalorUi,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        ui.autoConnect = checked
    }
}
