/*
 * Fits any () -> Unit slot; invoking it returns Unit and changes no state.
 */
package com.ralvalor.sdwan.ui

/** 空回调。 */
internal object DismissJoinQrNoOp : () -> Unit {
    override fun invoke() = Unit
}
