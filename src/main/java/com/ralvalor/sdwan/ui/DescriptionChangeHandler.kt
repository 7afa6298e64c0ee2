/*
 * Stores edited description text into the shared state, keeping the length limit.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class DescriptionChangeHandler(
    private val descriptionState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // An edit longer than 4000 characters is dropped whole, so the previous value stays.
        if (value.length <= 4000) descriptionState.value = value
    }
}
