/*
 * Invoking it passes the peer's id and a fixed label to onCopy.
 */
package com.ralvalor.sdwan.ui

internal class PeerCopyDeviceCodeAction(private val onCopy: (String, String) -> Unit, private val p: PeerUi) : () -> Unit {
    override fun invoke() {
        onCopy(p.id, "设备编码")
    }
}
