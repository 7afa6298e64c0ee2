package com.ralvalor.sdwan.ui

/**
 * Copies each edited value straight into ui.remarkDraft, with no trimming.
 */
private class RemarkDraftAction(private val ui: RalvalorUi) : (String) -> Unit {
    override fun invoke(value: String) {
        ui.remarkDraft = value
    }
}
