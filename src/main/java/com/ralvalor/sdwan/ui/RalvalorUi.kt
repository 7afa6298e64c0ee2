/*
 * Holds the Compose-observable state of a networking client's screens and fills it from JSON
 * strings returned by the engine. loadConfig passes the config JSON to applyConfigJson, while
 * refresh pulls status, peer, server and update snapshots and hands them to applySnapshot, which
 * rewrites the matching fields. configReady, isFreeToken, tokenInvalid and filtered then derive
 * answers from that state. Each parse sits in a try/catch that swallows exceptions, so a payload
 * that is not valid JSON leaves that section's fields as they were. lastPeerMembers carries over
 * between applySnapshot calls to decide whether the peer list is replaced or patched in place.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ralvalor.sdwan.RalvalorCore

import org.json.JSONArray
import org.json.JSONObject

/** The access mode the app starts in and returns to from the official row. */
const val DEFAULT_API_MODE = "official"

object AppState {
    /** Value / label pairs of the two access modes. */
    val API_MODE_OPTIONS = listOf("official" to "内置官方接入", "custom" to "单独指定")
}

/** Compose UI 状态 */
class RalvalorUi {
    var tab by mutableStateOf(RalvalorTab.Peers)
    var connected by mutableStateOf(false)
    var connecting by mutableStateOf(false)
    var assignedIp by mutableStateOf("")
    var error by mutableStateOf("")
    var needReconnect by mutableStateOf(false)
    var forceUpdate by mutableStateOf(false)
    var autoConnect by mutableStateOf(true)
    var sn by mutableStateOf("")
    var version by mutableStateOf("")
    /**
     * Starts as the same literal as DEFAULT_API_MODE, and applyConfigJson falls back to it when
     * the stored mode is blank.
     */
    var apiMode by mutableStateOf("official")
    var serverUrl by mutableStateOf("")
    var token by mutableStateOf("")
    /**
     * Kept as text for an input field; applyConfigJson overwrites it only with a positive number,
     * so a stored 0 or negative MTU keeps the previous text.
     */
    var mtu by mutableStateOf("1280")
    var showAdv by mutableStateOf(false)
    var freeTokenSaved by mutableStateOf("")
    var search by mutableStateOf("")
    var page by mutableIntStateOf(1)
    /**
     * applySnapshot re-points this at the fresh peer object with the same id so detail views see
     * new counters, and keeps the old object if that id is gone.
     */
    var selected by mutableStateOf<PeerUi?>(null)
    var toast by mutableStateOf("")
    var toastOk by mutableStateOf(true)
    var remarkTarget by mutableStateOf<PeerUi?>(null)
    var remarkDraft by mutableStateOf("")
    /** This device's name in the space: the local node's remark at the engine. */
    var hostname by mutableStateOf("")
    val onHostnameChange: (String) -> Unit = { hostname = it }
    /**
     * Built from TokenChange with this instance, once per RalvalorUi, so the same function
     * reference is handed out on every read.
     */
    val onTokenChange: (String) -> Unit = TokenChange(this)
    /** The built-in official access address. */
    val officialBase = "https://sdwan-portal.example"

    var server by mutableStateOf(ServerUi())
    var peers by mutableStateOf<List<PeerUi>>(emptyList())
    var update by mutableStateOf(UpdateUi())

    var joinQrShow by mutableStateOf(false)
    var joinQrPayload by mutableStateOf("")
    var joinQrPngB64 by mutableStateOf("")

    /** 已选图片列表 */
    var coCreateImages by mutableStateOf<List<String>>(emptyList())
    /** 提交中 */
    var coCreateSubmitting by mutableStateOf(false)
    /** 反馈列表 */
    var coCreateItems by mutableStateOf<List<FeedbackItemUi>>(emptyList())

    /**
     * Signature from peerMemberSig of the last list that fully replaced peers; while it is empty,
     * the next parsed list always replaces peers.
     */
    private var lastPeerMembers: String = ""

    fun loadConfig() {
        try {
            // Any engine or parse failure is ignored, leaving the current fields untouched.
            applyConfigJson(RalvalorCore.engine.configJSON())
        } catch (_: Exception) {
        }
    }

    fun applyConfigJson(json: String) {
        try {
            val o = JSONObject(json)
            // optString returns an empty string for a missing key, so both a missing and a blank
            // api_mode become "official".
            apiMode = o.optString("api_mode").ifBlank { "official" }
            serverUrl = o.optString("server_url")
            token = o.optString("token")
            val mtuVal = o.optInt("mtu", 1280)
            if (mtuVal > 0) mtu = mtuVal.toString()
            autoConnect = o.optBoolean("auto_connect", true)
            sn = o.optString("sn")
            version = o.optString("version")
        } catch (_: Exception) {
        }
    }

    /** Switching over to custom from another mode clears the token, as SelectCustomApi does. */
    fun onApiModeChange(mode: String) {
        // Example: moving from official to custom empties the token, but choosing custom while
        // already in custom keeps it.
        if (mode == "custom" && apiMode != "custom") token = ""
        apiMode = mode
    }

    fun configReady(): Boolean {
        val t = token.trim()
        // The prefix is 10 characters and at least 16 are required, so a token such as
        // NET_TOKEN_abc (13 characters) is rejected.
        if (!t.startsWith("NET_TOKEN_") || t.length < 16) return false
        // Only custom mode also needs a non-blank server URL.
        return apiMode != "custom" || serverUrl.trim().isNotEmpty()
    }

    fun isFreeToken(): Boolean {
        val t = token.trim()
        // True only outside custom mode when the trimmed token is non-empty and equals the trimmed
        // freeTokenSaved.
        return t.isNotEmpty() && t == freeTokenSaved.trim() && apiMode != "custom"
    }

    /**
     * Matches substrings of error, which applySnapshot copies from the status JSON.
     */
    fun tokenInvalid(): Boolean =
        error.contains("token无效或者过期") ||
            error.contains("无效的组网空间 Token") ||
            error.contains("缺少组网空间 Token")

    fun refresh() {
        // Status is passed first because applySnapshot uses its sig_connected value when it
        // decides whether the local peer is online.
        applySnapshot(
            RalvalorCore.engine.statusJSON(),
            RalvalorCore.engine.peersJSON(),
            RalvalorCore.engine.serverJSON(),
            RalvalorCore.engine.updateProgressJSON(),
            applyPeers = true,
        )
    }

    /** 解析状态、节点、服务器与更新进度快照并写入 UI 状态 */
    fun applySnapshot(
        statusJson: String,
        peersJson: String,
        serverJson: String,
        updateJson: String,
        applyPeers: Boolean = true,
    ) {
        // Stays false if the status JSON fails to parse, so the local peer is then judged only by
        // its own fields.
        var sigConnected = false
        try {
            val o = JSONObject(statusJson)
            connected = o.optBoolean("connected")
            sigConnected = o.optBoolean("sig_connected")
            needReconnect = o.optBoolean("need_reconnect")
            forceUpdate = o.optBoolean("force_update")
            assignedIp = o.optString("assigned_ip")
            error = o.optString("error")
            // These three reads fall back to the current values when the key is absent, unlike the
            // fields above, which reset to false or an empty string.
            autoConnect = o.optBoolean("auto_connect", autoConnect)
            sn = o.optString("sn", sn)
            version = o.optString("version", version)
            // A connected status always clears connecting, even if the payload also reports
            // connecting.
            connecting = !connected && o.optBoolean("connecting")
        } catch (_: Exception) {}

        // When applyPeers is false or the string is empty, peers, selected and hostname are left
        // unchanged.
        if (applyPeers && peersJson.isNotEmpty()) {
            try {
                val arr = JSONArray(peersJson)
                val nextPeers = ArrayList<PeerUi>()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val rawHs = item.optLong("lastHandshakeUnix", 0L)
                    val isLocal = item.optBoolean("isLocal")
                    val isOnline = if (isLocal) {
                        // The local node also counts as online whenever signalling is connected.
                        sigConnected || item.optBoolean("is_online") || item.optString("status") == "online"
                    } else {
                        item.optBoolean("is_online") || item.optString("status") == "online"
                    }
                    val remark = item.optString("remark")
                    // Each applied peer list that contains a local node sets hostname to that
                    // node's remark.
                    if (isLocal) hostname = remark
                    nextPeers.add(PeerUi(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        typeName = item.optString("typeName").ifBlank { "设备节点" },
                        assignedIp = item.optString("assigned_ip"),
                        endpoint = item.optString("endpoint"),
                        pubKey = item.optString("pubKey"),
                        level = item.optString("selectionLevel"),
                        levelLabel = item.optString("levelLabel"),
                        levelShort = item.optString("levelShort"),
                        levelGroup = item.optString("levelGroup"),
                        online = isOnline,
                        local = isLocal,
                        remark = remark,
                        latency = if (item.has("latency") && !item.isNull("latency")) item.optInt("latency") else null,
                        lastHandshake = handshakeAgeText(rawHs, item.optString("lastHandshake")),
                        lastHandshakeUnix = rawHs,
                        rx = item.optString("rx").ifBlank { "0 B" },
                        tx = item.optString("tx").ifBlank { "0 B" },
                    ))
                }
                val nextMembers = peerMemberSig(nextPeers)
                // In-place patching requires an unchanged, non-empty member signature, the same
                // count and the same ids in the same order.
                val skipReplace = nextMembers == lastPeerMembers && lastPeerMembers.isNotEmpty() &&
                    nextPeers.size == peers.size &&
                    nextPeers.indices.all { nextPeers[it].id == peers[it].id }
                if (skipReplace) {
                    // Only latency, handshake and traffic come from the new data; every other
                    // field keeps the previous object's value until the signature, count or ids
                    // change.
                    val merged = nextPeers.mapIndexed { i, n ->
                        val o = peers[i]
                        o.copy(
                            latency = n.latency,
                            lastHandshake = n.lastHandshake,
                            lastHandshakeUnix = n.lastHandshakeUnix,
                            rx = n.rx,
                            tx = n.tx,
                        )
                    }
                    // Skipping an equal list avoids writing the state, so readers of peers are not
                    // notified when nothing moved.
                    if (merged != peers) peers = merged
                } else {
                    peers = nextPeers
                    lastPeerMembers = nextMembers
                }
                // Runs after both branches so it also picks up the patched objects.
                selected?.let { sel -> selected = peers.find { it.id == sel.id } ?: sel }
            } catch (_: Exception) {}
        }

        try {
            val o = JSONObject(serverJson)
            // Missing keys give derp STANDBY, turn OFF, QoS 100 and empty or zero for the rest.
            server = ServerUi(
                token = o.optString("token"),
                cidr = o.optString("subnet_cidr"),
                mode = o.optString("mode"),
                derpState = o.optString("derp_state", "STANDBY"),
                derpAddr = o.optString("derp_active_addr"),
                derpError = o.optString("derp_error"),
                derpSwitch = o.optInt("derp_switch_count"),
                turnState = o.optString("turn_state", "OFF"),
                turnMain = o.optString("turn_main"),
                turnSub = o.optString("turn_sub"),
                derpUdpReady = o.optBoolean("derp_udp_ready"),
                stun = o.optString("stun_mapped_endpoint"),
                nat = o.optString("nat_type"),
                assignedIp = o.optString("assigned_ip"),
                sn = o.optString("sn"),
                version = o.optString("version"),
                qosMbps = o.optInt("qos_bandwidth_mbps", 100),
            )
        } catch (_: Exception) {}

        try {
            val o = JSONObject(updateJson)
            // A missing phase reads as idle and a missing percent as 0.0.
            update = UpdateUi(
                phase = o.optString("phase", "idle"),
                percent = o.optDouble("percent", 0.0),
                message = o.optString("message"),
                version = o.optString("version"),
                show = o.optBoolean("show"),
                force = o.optBoolean("force"),
                apkPath = o.optString("apk_path"),
                latest = o.optString("latest_version"),
                current = o.optString("current_version"),
                localSha = o.optString("local_sha256"),
                catalogSha = o.optString("catalog_sha256"),
                hashMatch = o.optBoolean("hash_match"),
                hasUpdate = o.optBoolean("has_update"),
            )
        } catch (_: Exception) {}
    }

    fun filtered(): List<PeerUi> {
        // Case-insensitive substring match over IP, name, remark and id; a blank query keeps every
        // peer.
        val q = search.trim().lowercase()
        val base = if (q.isEmpty()) peers else peers.filter {
            it.assignedIp.lowercase().contains(q) ||
                it.name.lowercase().contains(q) ||
                it.remark.lowercase().contains(q) ||
                it.id.lowercase().contains(q)
        }
        // Order: the local node first, then online peers, then by remark, or name when remark is
        // blank. For example, an offline peer remarked "a" sorts after an online one remarked "z".
        return base.sortedWith(compareByDescending<PeerUi> { it.local }
            .thenByDescending { it.online }
            .thenBy { it.remark.ifBlank { it.name } })
    }

    fun showToast(msg: String, ok: Boolean = true) {
        // toastOk records whether the message reports success.
        toast = msg
        toastOk = ok
    }
}
