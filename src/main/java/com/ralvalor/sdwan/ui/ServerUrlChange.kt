/*
 * Text-field callback that stores each edit directly in `ui.serverUrl`.
 */
package com.ralvalor.sdwan.ui

internal class ServerUrlChange(private val ui: RalvalorUi) : (String) -> Unit {
    override fun invoke(value: String) {
        ui.serverUrl = value
    }
}
