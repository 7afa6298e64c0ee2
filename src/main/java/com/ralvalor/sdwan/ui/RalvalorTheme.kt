package com.ralvalor.sdwan.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at file level, so every RalvalorTheme call shares the same scheme.
 */
private val scheme = darkColorScheme(
    primary = RalvalorColors.Primary,
    onPrimary = RalvalorColors.Darkest,
    background = RalvalorColors.Darkest,
    onBackground = RalvalorColors.Text,
    surface = RalvalorColors.Dark,
    onSurface = RalvalorColors.Text,
    error = RalvalorColors.Danger,
)

@Composable
fun RalvalorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
