/*
 * Turns PeerUi fields and raw status strings into display text and palette colours: path and
 * channel labels, handshake age, shortened codes, a traffic summary and a peer-list signature.
 * Only handshakeAgeText reads outside state (the system clock); the rest depend only on their
 * arguments.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.ui.graphics.Color

/**
 * Local peers always get the local-channel text; otherwise levelGroup wins, then levelLabel, then
 * a not-connected text, each skipped when blank.
 */
fun accessPathLabel(p: PeerUi): String {
    if (p.local) return "本机通道"
    return p.levelGroup.ifBlank { p.levelLabel.ifBlank { "尚未建立连接" } }
}

/**
 * level is never read: a non-blank label is returned as is, otherwise a dash.
 */
fun channelLabel(level: String, label: String = ""): String {
    if (label.isNotBlank()) return label
    return "—"
}

fun tunnelShort(p: PeerUi): String = p.levelShort

/**
 * Exact string match, e.g. "P2P" gives success; any unknown or blank value falls back to muted.
 */
fun channelColor(short: String): Color = when (short) {
    "P2P" -> RalvalorColors.success
    "中继" -> RalvalorColors.orange
    "借路" -> RalvalorColors.amber
    "保障" -> RalvalorColors.purple
    else -> RalvalorColors.muted
}

/**
 * Joins the listed fields with | and peers with newlines, so equal signatures mean the same order
 * and the same values in every listed field.
 */
internal fun peerMemberSig(list: List<PeerUi>): String =
    list.joinToString("\n") {
        "${it.id}|${it.name}|${it.typeName}|${it.online}|${it.assignedIp}|${it.endpoint}|${it.pubKey}|${it.level}|" +
            "${it.levelLabel}|${it.levelShort}|${it.levelGroup}|${it.remark}|${it.local}"
    }

/**
 * unix is in seconds; zero or negative yields fallback, or 未知 if fallback is blank, and future
 * times clamp to 0. Example: diff 125 gives 2分钟前, diff 7300 gives 2小时前.
 */
fun handshakeAgeText(unix: Long, fallback: String = "未知"): String {
    if (unix <= 0L) return fallback.ifBlank { "未知" }
    val now = System.currentTimeMillis() / 1000L
    val diff = (now - unix).coerceAtLeast(0L)
    return when {
        diff < 2L -> "刚刚"
        diff < 60L -> "${diff}秒前"
        diff < 3600L -> "${diff / 60L}分钟前"
        else -> "${diff / 3600L}小时前"
    }
}

/**
 * Strings longer than 20 keep the first 8 and last 4 chars, so 32 chars become 15.
 */
fun shortCode(s: String) = if (s.length > 20) s.take(8) + "..." + s.takeLast(4) else s

/**
 * Returns title, hint and colour. Only online non-local peers count; a blank mode defaults to the
 * P2P text, and guarantee or relay wording is checked before LAN or IPv6.
 */
fun trafficTip(connected: Boolean, peers: List<PeerUi>, mode: String): Triple<String, String, Color> {
    if (!connected) return Triple("未连接", "连接组网后，这里会提示当前流量走直连、P2P 网络还是汉土保障/中继。", RalvalorColors.muted)
    val remote = peers.filter { !it.local && it.online }
    if (remote.isEmpty()) return Triple("暂无对端流量", "同空间尚无其他在线节点；下方为本地保障线路 / 中继 / P2P 映射状态。", RalvalorColors.muted)
    val m = mode.ifBlank { "P2P 网络" }
    val color = when {
        m.contains("保障") || m.contains("中继") -> RalvalorColors.purple
        m.contains("局域网") || m.contains("IPv6") -> RalvalorColors.success
        else -> RalvalorColors.amber
    }
    val hint = "按各对端实际通道汇总。绿点表示信令 WebSocket 在线，与延迟探测无关。"
    return Triple(m, hint, color)
}

/**
 * Any state other than ACTIVE or ERROR, including blank, is muted.
 */
fun derpColor(state: String): Color = when (state) {
    "ACTIVE" -> RalvalorColors.success
    "ERROR" -> RalvalorColors.danger
    else -> RalvalorColors.muted
}
