/*
 * Marks this peer as the selected one in the shared UI state.
 */
package com.ralvalor.sdwan.ui

internal class PeerSelectAction(private val ui: RalvalorUi, private val p: PeerUi) : () -> Unit {
    override fun invoke() {
        ui.selected = p
    }
}
