package com.ralvalor.sdwan

import android.net.VpnService
import zenvilio.SocketProtector

/** Keeps the engine's own sockets out of the tunnel through the VpnService it was given. */
class GoProtector(private val service: VpnService) : SocketProtector {
    override fun protect(fd: Long): Boolean = service.protect(fd.toInt())
}
