/*
 * Renders the submit button's bold label, which reads "提交中…" while ui.coCreateSubmitting is true
 * and "提交反馈" otherwise.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class SubmitButtonLabel(
    private val ui: RalvalorUi,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The flag is read on each composition of this label, and the row scope is unused.
        Text(
            if (ui.coCreateSubmitting) "提交中…" else "提交反馈",
            fontWeight = FontWeight.Bold,
        )
    }

}
