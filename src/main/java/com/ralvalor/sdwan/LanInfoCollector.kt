package com.ralvalor.sdwan

import java.net.Inet4Address
import java.net.NetworkInterface
import org.json.JSONArray

/**
 * Collects device LAN information.
 *
 * Returns this device's primary LAN IPv4 and a list of CIDR subnets
 * derived from its private IPv4 interface addresses.
 */
object LanInfoCollector {

    data class Result(
        /** Primary LAN IP, e.g. "192.168.1.10". Empty if no LAN interface found. */
        val localIp: String,
        /** JSON array of CIDR strings, e.g. ["192.168.1.0/24"]. */
        val cidrsJson: String,
    )

    /** Substrings of virtual / tunnel interface names we should exclude. */
    private val skip = listOf(
        "ralvalor", "wg", "tun", "tap", "dummy", "docker", "veth", "br-", "vpn",
    )

    /**
     * Collect LAN info by enumerating all up, non-loopback interfaces whose
     * IPv4 address falls within a private range and whose interface name is
     * not a known virtual interface.
     */
    fun collect(): Result {
        var primaryIp = ""
        /**
         * Insertion-ordered set: duplicate subnets from several addresses collapse, and the JSON
         * keeps discovery order.
         */
        val cidrs = LinkedHashSet<String>()

        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return Result("", "[]")
            while (ifaces.hasMoreElements()) {
                val nif = ifaces.nextElement()
                // A failure on one interface skips only that interface.
                try {
                    val name = nif.name?.lowercase() ?: continue
                    if (!nif.isUp || nif.isLoopback) continue
                    // Substring matching also drops real interfaces whose names merely contain a
                    // listed token.
                    if (skip.any { name.contains(it) } || name.startsWith("tun") || name.startsWith("ppp")) continue

                    for (addr in nif.inetAddresses ?: continue) {
                        if (addr !is Inet4Address) continue
                        if (addr.isLoopbackAddress) continue

                        val ip = addr.hostAddress ?: continue
                        if (!isPrivateV4(ip)) continue

                        // The first qualifying address in enumeration order becomes the primary IP;
                        // later ones only add subnets.
                        if (primaryIp.isEmpty()) primaryIp = ip

                        // Derive network CIDR from the interface address.
                        val prefixLen = guessPrefix(nif, ip)
                        val cidr = networkCidr(ip, prefixLen)
                        cidrs.add(cidr)
                    }
                } catch (e: Exception) { /* ignore */ }
            }
        } catch (e: Exception) { /* ignore */ }

        val json = JSONArray(cidrs.toList()).toString()
        return Result(primaryIp, json)
    }

    private fun isPrivateV4(ip: String): Boolean {
        val p = ip.split(".")
        if (p.size != 4) return false
        val a = p[0].toIntOrNull() ?: return false
        val b = p[1].toIntOrNull() ?: return false
        return when (a) {
            10  -> true
            172 -> b in 16..31
            192 -> b == 168
            else -> false
        }
    }

    /**
     * Try to read the actual prefix length from the interface's interface
     * addresses.  Falls back to 24 if it can't be determined.
     */
    private fun guessPrefix(nif: NetworkInterface, wantIp: String): Int {
        try {
            for (ia in nif.interfaceAddresses) {
                val a = ia.address
                if (a is Inet4Address && a.hostAddress == wantIp) {
                    val prefix = ia.networkPrefixLength.toInt()
                    // Prefixes outside 8..30 are ignored and fall through to the /24 default.
                    if (prefix in 8..30) return prefix
                }
            }
        } catch (e: Exception) { /* ignore */ }
        return 24
    }

    /** Derive the network CIDR string from an IP + prefix length. */
    private fun networkCidr(host: String, prefix: Int): String {
        val p = host.split(".").map(String::toInt)
        val mask = if (prefix >= 32) 0xFFFFFFFF.toInt() else (0xFFFFFFFF.toInt() shl (32 - prefix))
        val ip = (p[0] shl 24) or (p[1] shl 16) or (p[2] shl 8) or p[3]
        val net = ip and mask
        // Unsigned shifts plus the 0xFF mask keep octets above 127 from turning negative.
        return "${(net ushr 24) and 0xFF}.${(net ushr 16) and 0xFF}.${(net ushr 8) and 0xFF}.${net and 0xFF}/$prefix"
    }
}
