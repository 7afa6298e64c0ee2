/*
 * Hands the current ui.sn and a fixed label to onCopy.
 */
package com.ralvalor.sdwan.ui

internal class CopySnAction(
    private val onCopy: (String, String) -> Unit,
    private val ui: RalvalorUi,
) : () -> Unit {
    override fun invoke() {
        onCopy(ui.sn, "设备编码")
    }
}
