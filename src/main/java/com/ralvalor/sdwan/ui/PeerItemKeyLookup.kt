/*
 * Turns a per-peer key function into a lookup by list index; out-of-range indices throw.
 */
package com.ralvalor.sdwan.ui

internal class PeerItemKeyLookup(private val key: (PeerUi) -> Any, private val items: List<PeerUi>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
