/*
 * Wraps a full-width outlined button with 8 dp rounded corners and primary-coloured content as a
 * composable lambda. Pressing it calls the `onScan` callback given at construction, and the button
 * keeps no state of its own.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ScanButton(private val onScan: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedButton(
            onClick = onScan,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = RalvalorColors.primary
            ),
            content = { }
        )
    }
}
