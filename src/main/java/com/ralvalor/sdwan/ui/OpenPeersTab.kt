/*
 * Sets ui.tab to Peers and clears ui.selected before calling onRefreshPeers.
 */
package com.ralvalor.sdwan.ui

internal class OpenPeersTab(
    private val ui: RalvalorUi,
    private val onRefreshPeers: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ui.tab = RalvalorTab.Peers
        ui.selected = null
        onRefreshPeers()
    }
}
