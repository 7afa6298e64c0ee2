/*
 * Accepts a title edit into the shared state only when it is 80 characters or fewer.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.MutableState

internal class TitleChangeHandler(
    private val titleState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 80) titleState.value = value
    }
}
