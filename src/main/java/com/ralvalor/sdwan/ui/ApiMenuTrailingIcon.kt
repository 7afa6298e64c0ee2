/*
 * Draws the standard dropdown arrow for the API selector field. It reads `apiMenu` on each
 * composition, so the arrow follows whether the menu is open.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class ApiMenuTrailingIcon(private val apiMenu: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = apiMenuOpen(apiMenu))
    }
}
