/*
 * Submits the form: hands the category, trimmed title, trimmed description and include-logs flag
 * to the callback, then clears the fields.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class SubmitAction(
    private val onSubmit: (String, String, String, Boolean) -> Unit,
    private val categoryState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val includeLogsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSubmit(
            categoryState.value,
            titleState.value.trim(),
            descriptionState.value.trim(),
            includeLogsState.value,
        )
        // Clearing runs only after onSubmit returns; the category is not reset, so it stays
        // selected for the next entry.
        titleState.value = ""
        descriptionState.value = ""
        includeLogsState.value = false
    }
}
