/*
 * Calls the removal callback with the image index bound at construction.
 */
package com.ralvalor.sdwan.ui

internal class RemoveImageAction(
    private val onRemoveImage: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onRemoveImage(index)
    }
}
