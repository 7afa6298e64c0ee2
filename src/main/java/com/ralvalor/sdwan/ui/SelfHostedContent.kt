/*
 * Lays out the server settings section: a dropdown box for the API mode, followed by content that
 * depends on `official`. In official mode only a short hint follows. Otherwise a single-line URL
 * field writes through to `ui.serverUrl`, and a clickable text runs `onSelfHosted`. The box, its
 * field and its menu all read and change the same `apiMenu` flag.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
private class SelfHostedContent(
    private val official: Boolean,
    private val ui: RalvalorUi,
    private val fieldColors: TextFieldColors,
    private val onSelfHosted: () -> Unit,
    private val apiMenu: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The box calls the remembered toggle with the new open state when its anchor is tapped,
        // and ApiFieldContent draws the field and menu inside the box's scope.
        ExposedDropdownMenuBox(
            expanded = apiMenuOpen(apiMenu),
            onExpandedChange = remember { ApiMenuToggle(apiMenu) },
            content = { ApiFieldContent(official, fieldColors, apiMenu, ui)(this) }
        )
        Spacer(Modifier.height(8.dp))
        if (official) {
            Text("官方地址已内置。", color = RalvalorColors.hint, fontSize = 11.sp)
        } else {
            // The value is reread from `ui` on each composition, so typed text appears only after
            // ServerUrlChange stores it.
            OutlinedTextField(
                value = ui.serverUrl,
                onValueChange = ServerUrlChange(ui),
                label = { Text("自建控制器基地址") },
                placeholder = { },
                singleLine = true,
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "查看自建说明",
                color = RalvalorColors.primary,
                fontSize = 12.sp,
                modifier = Modifier.clickable(onClick = onSelfHosted)
            )
        }
    }
}
