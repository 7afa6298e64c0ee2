package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class SelectCustomApi(
    private val ui: RalvalorUi,
    private val apiMenu: MutableState<Boolean>
) : () -> Unit {
    /**
     * Leaves the token untouched when custom is re-selected; only switching from another mode
     * clears it.
     */
    override fun invoke() {
        // Switching over from another mode clears the stored token.
        if (ui.apiMode != "custom") ui.token = ""
        ui.apiMode = "custom"
        setApiMenuOpen(apiMenu, false)
    }
}
