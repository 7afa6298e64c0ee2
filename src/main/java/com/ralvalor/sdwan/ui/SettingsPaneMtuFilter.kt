/*
 * Function object that stores only the digit characters of each string into ui.mtu.
 */
package com.ralvalor.sdwan.ui

internal class SettingsPaneMtuFilter(
    private val ui: RalvalorUi,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Example: "1,500 bytes" is stored as "1500".
        ui.mtu = value.filter { c -> c.isDigit() }
    }
}
