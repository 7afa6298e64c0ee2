/*
 * Text-field callback that stores each edit directly in `ui.token`.
 */
package com.ralvalor.sdwan.ui

internal class TokenChange(private val ui: RalvalorUi) : (String) -> Unit {
    override fun invoke(value: String) {
        ui.token = value
    }
}
