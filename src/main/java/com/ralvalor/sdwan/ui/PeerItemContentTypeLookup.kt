/*
 * Turns a per-peer content-type function into a lookup by list index; out-of-range indices throw.
 */
package com.ralvalor.sdwan.ui

internal class PeerItemContentTypeLookup(private val contentType: (PeerUi) -> Any?, private val items: List<PeerUi>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
