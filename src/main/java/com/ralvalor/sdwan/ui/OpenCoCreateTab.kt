/*
 * Sets ui.tab to CoCreate first, then calls onCoCreateRefresh.
 */
package com.ralvalor.sdwan.ui

internal class OpenCoCreateTab(
    private val ui: RalvalorUi,
    private val onCoCreateRefresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ui.tab = RalvalorTab.CoCreate
        onCoCreateRefresh()
    }
}
