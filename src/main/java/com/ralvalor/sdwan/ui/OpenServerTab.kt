/*
 * Only sets ui.tab to Server, with no callback, unlike the other tab actions.
 */
package com.ralvalor.sdwan.ui

internal class OpenServerTab(
    private val ui: RalvalorUi,
) : () -> Unit {
    override fun invoke() {
        ui.tab = RalvalorTab.Server
    }
}
