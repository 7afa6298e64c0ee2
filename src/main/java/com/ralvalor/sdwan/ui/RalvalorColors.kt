/*
 * Holds the app's fixed colour palette as Compose Color constants, read by the state helpers that
 * pick label colours and by the dark Material theme.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.ui.graphics.Color

object RalvalorColors {
    /**
     * Literals are 0xAARRGGBB, and the leading FF makes every colour fully opaque.
     */
    val darkest = Color(0xFF11111B)
    val darker = Color(0xFF181825)
    val dark = Color(0xFF1E1E2E)
    val surface = Color(0xFF313244)
    val overview = Color(0xFF45475A)
    /**
     * The border shares the surface colour, so changing surface changes borders too.
     */
    val border = surface
    val primary = Color(0xFF89B4FA)
    val success = Color(0xFFA6E3A1)
    val danger = Color(0xFFF38BA8)
    val text = Color(0xFFCDD6F4)
    val muted = Color(0xFFA6ADC8)
    val hint = Color(0xFF6C7086)
    val amber = Color(0xFFF9E2AF)
    val orange = Color(0xFFFAB387)
    val purple = Color(0xFFCBA6F7)
}
