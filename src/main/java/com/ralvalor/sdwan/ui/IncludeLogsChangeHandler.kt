/*
 * Copies the new checked value into the shared include-logs state on each call.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class IncludeLogsChangeHandler(
    private val includeLogsState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        includeLogsState.value = checked
    }
}
