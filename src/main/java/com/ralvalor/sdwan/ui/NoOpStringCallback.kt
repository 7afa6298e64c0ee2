package com.ralvalor.sdwan.ui

// The API selector field is read-only, so edits are ignored.
internal object NoOpStringCallback : (String) -> Unit {
    /**
     * Deliberately does nothing; readOnly on the field makes edits impossible anyway.
     */
    override fun invoke(value: String) {
    }
}
