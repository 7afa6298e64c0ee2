/*
 * Starts remark editing by targeting this peer and seeding the draft with its current remark.
 */
package com.ralvalor.sdwan.ui

internal class PeerDetailRemarkOpenAction(private val ui: RalvalorUi, private val p: PeerUi) : () -> Unit {
    override fun invoke() {
        ui.remarkTarget = p; ui.remarkDraft = p.remark
    }
}
