/*
 * Same as PeerDetailRemarkOpenAction: targets this peer and seeds the draft with its remark.
 */
package com.ralvalor.sdwan.ui

internal class PeerPaneRemarkOpenAction(private val ui: RalvalorUi, private val p: PeerUi) : () -> Unit {
    override fun invoke() {
        ui.remarkTarget = p; ui.remarkDraft = p.remark
    }
}
