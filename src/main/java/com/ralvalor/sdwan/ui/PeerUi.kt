/*
 * Holds one peer's display data as ready-formatted strings and flags; defaults fill the level
 * labels, handshake text and byte counts when a caller omits them, and latency stays null if
 * unknown.
 */
package com.ralvalor.sdwan.ui

data class PeerUi(
  val id:        String,
  val name:      String,
  val typeName:  String,
  val assignedIp: String,
  val endpoint:  String,
  val pubKey:    String,
  val level:     String,
  val levelLabel: String = "",
  val levelShort: String = "",
  val levelGroup: String = "",
  val online:   Boolean,
  val local:    Boolean,
  val remark:   String,
  val latency: Int? = null,
  val lastHandshake: String = "未知",
  val lastHandshakeUnix: Long = 0L,
  val rx: String = "0 B",
  val tx: String = "0 B"
)
