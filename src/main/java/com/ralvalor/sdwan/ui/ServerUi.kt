/*
 * Holds one immutable snapshot of server, relay and address status for display; every field has a
 * default.
 */
package com.ralvalor.sdwan.ui

/**
 * Defaults are empty, zero or false, except derpState "STANDBY" and turnState "OFF".
 */
data class ServerUi(
    val token: String = "",
    val cidr: String = "",
    val mode: String = "",
    val derpState: String = "STANDBY",
    val derpAddr: String = "",
    val derpError: String = "",
    val derpSwitch: Int = 0,
    val derpUdpReady: Boolean = false,
    val turnState: String = "OFF",
    val turnMain: String = "",
    val turnSub: String = "",
    val stun: String = "",
    val nat: String = "",
    val assignedIp: String = "",
    val sn: String = "",
    val version: String = "",
    val qosMbps: Int = 0,
)
