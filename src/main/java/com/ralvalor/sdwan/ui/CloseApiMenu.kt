/*
 * Callback that closes the API menu by clearing the shared flag.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class CloseApiMenu(private val apiMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setApiMenuOpen(apiMenu, false)
}
