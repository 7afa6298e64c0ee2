package com.ralvalor.sdwan.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Built once at file level, so every RalvalorTheme call shares the same scheme.
 */
private val scheme = darkColorScheme(
    primary = RalvalorColors.primary,
    onPrimary = RalvalorColors.darkest,
    background = RalvalorColors.darkest,
    onBackground = RalvalorColors.text,
    surface = RalvalorColors.dark,
    onSurface = RalvalorColors.text,
    error = RalvalorColors.danger,
)

@Composable
fun RalvalorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
