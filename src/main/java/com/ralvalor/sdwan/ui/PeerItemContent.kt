package com.ralvalor.sdwan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PeerItemContent(
  private val items: List<PeerUi>,
  private val ralvalorUi: RalvalorUi
) {
                @Composable
                operator fun invoke(scope: LazyItemScope, i: Int) {
                    val ui = items[i]
                    // The connecting indicator shows only on the local peer's row, and only while
                    // ralvalorUi.connecting is true.
                    PeerRow(ui, ralvalorUi.connecting && ui.local, PeerSelectAction(ralvalorUi, ui), PeerPaneRemarkOpenAction(ralvalorUi, ui))
                }
}
