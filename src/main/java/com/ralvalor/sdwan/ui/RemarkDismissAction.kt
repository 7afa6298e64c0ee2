package com.ralvalor.sdwan.ui

/**
 * Clears ui.remarkTarget without saving; ui.remarkDraft keeps its current text.
 */
private class RemarkDismissAction(private val ui: RalvalorUi) : () -> Unit {
    override fun invoke() {
        ui.remarkTarget = null
    }
}
