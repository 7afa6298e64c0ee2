/*
 * Function object that flips ui.showAdv each time it is invoked.
 */
package com.ralvalor.sdwan.ui

internal class SettingsPaneShowAdvToggle(
    private val ui: RalvalorUi,
) : () -> Unit {
    override fun invoke() {
        ui.showAdv = !ui.showAdv
    }
}
