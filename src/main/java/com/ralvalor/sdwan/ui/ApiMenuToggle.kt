package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

/**
 * Bridges the dropdown's expand callback to the shared menu state.
 */
private class ApiMenuToggle(private val apiMenu: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = setApiMenuOpen(apiMenu, v)
}
