/*
 * Menu action that sets the API mode to official, then closes the menu.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class SelectOfficialApi(
    private val ui: RalvalorUi,
    private val apiMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        ui.apiMode = "official"
        setApiMenuOpen(apiMenu, false)
    }
}
