package com.ralvalor.sdwan.ui

import androidx.compose.ui.graphics.Color

object RalvalorColors {
    val Darkest = Color(0xFF11111B)
    val Darker = Color(0xFF181825)
    val Dark = Color(0xFF1E1E2E)
    val Surface = Color(0xFF313244)
    val Overview = Color(0xFF45475A)
    /**
     * Border shares the Surface colour, so changing Surface changes borders too.
     */
    val Border = Surface
    val Primary = Color(0xFF89B4FA)
    val Success = Color(0xFFA6E3A1)
    val Danger = Color(0xFFF38BA8)
    val Text = Color(0xFFCDD6F4)
    val Muted = Color(0xFFA6ADC8)
    val Hint = Color(0xFF6C7086)
    val Amber = Color(0xFFF9E2AF)
    val Orange = Color(0xFFFAB387)
    val Purple = Color(0xFFCBA6F7)
}
