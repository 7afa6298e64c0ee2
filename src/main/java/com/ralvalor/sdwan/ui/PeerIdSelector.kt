/*
 * Maps a peer to its id, returned as Any.
 */
package com.ralvalor.sdwan.ui

internal object PeerIdSelector : (PeerUi) -> Any {
    override fun invoke(peer: PeerUi): Any {
        return peer.id
    }
}
