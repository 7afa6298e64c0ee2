/*
 * Reads and writes the shared flag that marks the API menu as open. ApiMenuToggle adapts the
 * setter to a Boolean callback.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal fun apiMenuOpen(apiMenu: MutableState<Boolean>): Boolean = apiMenu.value

internal fun setApiMenuOpen(apiMenu: MutableState<Boolean>, open: Boolean) {
    apiMenu.value = open
}

internal class ApiMenuToggle(private val apiMenu: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = setApiMenuOpen(apiMenu, v)
}
