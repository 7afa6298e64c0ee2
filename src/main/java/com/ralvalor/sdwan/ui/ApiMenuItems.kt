/*
 * Supplies the two entries of the API mode dropdown. The first switches to official mode and the
 * second to custom mode, and each also closes the menu through the shared `apiMenu` flag.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class ApiMenuItems(
    private val ui: RalvalorUi,
    private val apiMenu: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { },
            onClick = SelectOfficialApi(ui, apiMenu)
        )
        DropdownMenuItem(
            text = { },
            onClick = SelectCustomApi(ui, apiMenu)
        )
    }
}
