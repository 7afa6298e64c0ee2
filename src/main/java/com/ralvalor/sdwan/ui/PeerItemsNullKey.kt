/*
 * A function that ignores its argument and always returns null.
 */
package com.ralvalor.sdwan.ui

internal object PeerItemsNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
