/*
 * Calls onSaveRemark with this peer targeted and a blank draft, then clears the target.
 */
package com.ralvalor.sdwan.ui

internal class PeerRemarkSaveAction(private val ui: RalvalorUi, private val p: PeerUi, private val onSaveRemark: () -> Unit) : () -> Unit {
    override fun invoke() {
        ui.remarkTarget = p; ui.remarkDraft = ""; onSaveRemark(); ui.remarkTarget = null
    }
}
