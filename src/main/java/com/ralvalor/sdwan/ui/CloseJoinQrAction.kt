/*
 * Invoking it hides the join QR by setting ui.joinQrShow to false.
 */
package com.ralvalor.sdwan.ui

internal class CloseJoinQrAction(
    private val ui: RalvalorUi,
) : () -> Unit {
    override fun invoke() {
        ui.joinQrShow = false
    }
}
