package com.ralvalor.sdwan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PeerItemContent(
    private val items: List<PeerUi>,
    private val ui: RalvalorUi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // The connecting indicator shows only on the local peer's row, and only while
        // ui.connecting is true.
        PeerRow(p, ui.connecting && p.local, PeerSelectAction(ui, p), PeerPaneRemarkOpenAction(ui, p))
    }
}
