/*
 * Renders a fixed label as 12sp text in a row-scoped composable slot, such as a chip label; the
 * row scope goes unused.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class CategoryChipLabel(
    private val label: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(label, fontSize = 12.sp)
    }

}
