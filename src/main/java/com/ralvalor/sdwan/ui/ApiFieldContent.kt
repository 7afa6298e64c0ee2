/*
 * Builds the read-only anchor field and its dropdown for choosing the API mode, for use inside an
 * exposed dropdown menu box. The field shows one of two fixed labels picked by `official`. The
 * shared `apiMenu` flag drives both the trailing arrow and the menu's expanded state, and
 * dismissal and item clicks write back into that same flag.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
internal class ApiFieldContent(
    private val official: Boolean,
    private val fieldColors: TextFieldColors,
    private val apiMenu: MutableState<Boolean>,
    private val ui: RalvalorUi
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) = with(scope) {
        // `menuAnchor` ties the field's position and taps to the surrounding menu box, so the menu
        // opens below it.
        OutlinedTextField(
            value = if (official) "私域组网官方" else "自建服务",
            onValueChange = NoOpStringCallback,
            readOnly = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            trailingIcon = { ApiMenuTrailingIcon(apiMenu)() }
        )
        // `remember` keeps one CloseApiMenu across recompositions, so `onDismissRequest` receives
        // the same callback each time.
        val close = remember { CloseApiMenu(apiMenu) }
        ExposedDropdownMenu(
            expanded = apiMenuOpen(apiMenu),
            onDismissRequest = close,
            content = { ApiMenuItems(ui, apiMenu)(this) }
        )
    }
}
