/*
 * Writes its fixed category name into the shared state on each call, selecting that category.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class CategorySelectAction(
    private val category: String,
    private val categoryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        categoryState.value = category
    }
}
