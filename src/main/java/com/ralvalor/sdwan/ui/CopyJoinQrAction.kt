/*
 * On invoke, passes the current ui.joinQrPayload and a fixed label to the onCopy callback.
 */
package com.ralvalor.sdwan.ui

internal class CopyJoinQrAction(
    private val onCopy: (String, String) -> Unit,
    private val ui: RalvalorUi,
) : () -> Unit {
    override fun invoke() {
        onCopy(ui.joinQrPayload, "入网码")
    }
}
