/*
 * Calls onSaveRemark before clearing ui.remarkTarget, so the callback runs while the target is
 * still set.
 */
package com.ralvalor.sdwan.ui

private class RemarkSaveAction(
    private val onSaveRemark: () -> Unit,
    private val ui: RalvalorUi,
) : () -> Unit {
    override fun invoke() {
        onSaveRemark()
        ui.remarkTarget = null
    }
}
