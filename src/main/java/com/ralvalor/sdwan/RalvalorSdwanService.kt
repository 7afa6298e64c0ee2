/*
 * Runs a foreground VPN service that builds a TUN interface from the engine's auth result and
 * keeps the engine told about local network changes. onStartCommand handles disconnect and suspend
 * intents and treats any other intent as connect, which starts one worker thread running
 * runConnectLoop. That loop authenticates, establishes the TUN, hands its descriptor to the engine
 * and then registers a default-network callback. onRevoke bumps revokeGen so an attempt in flight
 * notices between steps, drops its partial work and retries with growing delays. Volatile fields
 * coordinate the worker, system callbacks and short-lived helper threads.
 */
package com.ralvalor.sdwan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import org.json.JSONObject

/**
 * 长驻前台 VpnService（负责：建 TUN + 注册网络回调）。
 *
 * onStartCommand 立即 startForeground。
 * ConnectivityManager.NetworkCallback 监听网络切换 → 上报 LAN 信息并通知 engine 重探公网映射。
 */
class RalvalorSdwanService : VpnService() {

    companion object {
        const val ACTION_CONNECT = "com.ralvalor.sdwan.CONNECT"
        const val ACTION_SUSPEND = "com.ralvalor.sdwan.SUSPEND"
        const val ACTION_DISCONNECT = "com.ralvalor.sdwan.DISCONNECT"
        const val EXTRA_AUTO_CONNECT = "auto_connect"
        private const val NOTIF_ID = 17890
        private const val CHANNEL_ID = "ralvalor_sdwan"
        private const val TAG = "RalvalorSdwan"
    }

    private var cm: ConnectivityManager? = null

    /**
     * Last default network and its transport kind, used to drop duplicate callbacks; -1 means
     * unknown, and registerNet and onLost reset it.
     */
    @Volatile private var lastDefaultNet: Network? = null
    @Volatile private var lastTransport: Int = -1
    private val netCb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val t = transportOf(network)
            // A repeat of the same network and kind is ignored; the lastTransport >= 0 check stops
            // an unknown kind from counting as a match.
            if (network == lastDefaultNet && t == lastTransport && lastTransport >= 0) return
            lastDefaultNet = network
            lastTransport = t
            onNetChanged("available")
        }

        override fun onLost(network: Network) {
            // A loss of some other network is ignored; if no default was recorded, any loss is
            // reported.
            if (lastDefaultNet != null && network != lastDefaultNet) return
            lastDefaultNet = null
            lastTransport = -1
            onNetChanged("lost")
        }

        override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
            val t = transportKind(nc)
            // Only a change of transport kind counts: a capability update on the same Wi-Fi (1 to
            // 1) is dropped, while a move to cellular (2) records the network and reports.
            if (t == lastTransport) return
            lastDefaultNet = network
            lastTransport = t
            onNetChanged("capabilities")
        }
    }

    /** 1 = Wi-Fi，2 = 蜂窝，3 = 以太网，0 = 其它。 */
    private fun transportKind(nc: NetworkCapabilities): Int = when {
        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
        else -> 0 // 其它
    }

    /**
     * Returns lastTransport when cm is null or capabilities are unavailable, so onAvailable then
     * compares against the previous kind.
     */
    private fun transportOf(network: Network): Int {
        val c = cm
        if (c != null) {
            val nc = c.getNetworkCapabilities(network)
            if (nc != null) return transportKind(nc)
        }
        return lastTransport
    }

    /**
     * LAN info goes to the engine before it re-probes, and engine exceptions are swallowed so the
     * callback thread never throws.
     */
    private fun onNetChanged(reason: String) {
        pushLanInfo()
        try {
            Log.i(TAG, "网络变化: $reason → 重探公网映射")
            RalvalorCore.engine.notifyNetworkChanged()
        } catch (_: Exception) { }
    }

    /**
     * worker is the single connect thread; connectAlive is true while runConnectLoop runs, and
     * clearing it cancels the loop; revokeGen is a counter compared against each attempt's
     * snapshot gen0.
     */
    @Volatile private var worker: Thread? = null
    @Volatile private var connectAlive = false
    @Volatile private var revokeGen = 0
    /** TUN 就绪时刻（elapsedRealtime）；为 0 表示无可用隧道。 */
    @Volatile private var tunReadyAt: Long = 0L

    /**
     * Disconnect and suspend run engine work off the main thread. Suspend only closes the session,
     * while disconnect calls engine.disconnect. A null intent from a sticky restart falls through
     * to connect.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // A running loop sees this at its next attempt check and throws, which takes the
                // failure path.
                connectAlive = false
                Thread { stopSession() }.start()
                return START_NOT_STICKY
            }
            ACTION_SUSPEND -> {
                connectAlive = false
                Thread {
                    try { RalvalorCore.engine.closeSession() } catch (_: Exception) { }
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }.start()
                return START_NOT_STICKY
            }
        }

        // 必须先 startForeground（API 26+ 在 startService 后几秒内）
        startForegroundCompat(getString(R.string.notif_connecting))
        RalvalorCore.init(this)
        startConnectWorker()
        return START_STICKY
    }

    private fun startConnectWorker() {
        synchronized(this) {
            // Holding the service's monitor and skipping when the worker is alive means repeated
            // start commands never launch parallel loops.
            if (worker != null && worker!!.isAlive) return
            worker = Thread { runConnectLoop() }.apply { start() }
        }
    }

    /**
     * 严格顺序：
     * setProtector → pushLanInfo → Auth → 应用 IP/路由到 VpnService（establish）
     * → attach → maybeSendUp → registerNet。
     * 中途若 VPN 被撤销（revokeGen 变化）则放弃当前尝试并退避重试，最多 8 次。
     */
    private fun runConnectLoop() {
        connectAlive = true
        try {
            // 1) setProtector（仅一次）
            RalvalorCore.engine.setProtector(GoProtector(this))
            pushLanInfo()
            // 标记连接中
            try { RalvalorCore.engine.markConnecting() } catch (_: Exception) { }

            // 2) 若已经在线，不再 Auth，直接注册网络回调
            val snapJson = JSONObject(RalvalorCore.engine.statusJSON())
            // An already-connected engine skips auth and establish; only the ready time,
            // notification and network callback are set.
            if (snapJson.optBoolean("connected", false)) {
                tunReadyAt = SystemClock.elapsedRealtime()
                startForegroundCompat(getString(R.string.notif_running))
                registerNet()
                return
            }

            var lastErr: Exception? = null
            // At most 8 attempts; each revocation check compares revokeGen with gen0 taken at the
            // start of the attempt.
            for (attempt in 0 until 8) {
                if (!connectAlive) throw IllegalStateException("连接已取消")
                val gen0 = revokeGen
                try {
                    startForegroundCompat(getString(R.string.notif_connecting))
                    pushLanInfo()

                    // 3) Auth 获取 IP / MTU / 子网（必须在 establish 之前）
                    val authJson = RalvalorCore.engine.auth()
                    // A revoke during auth waits 350*(attempt+1) ms (1050 ms when attempt is 2)
                    // and retries without closing anything here, since the onRevoke thread closes
                    // the session.
                    if (revokeGen != gen0) { Thread.sleep(350L * (attempt + 1)); continue }
                    val json = JSONObject(authJson)
                    val assignedIp = json.optString("assigned_ip")
                    val mtu = json.optInt("mtu", 1280)
                    val subnetCidr = json.optString("subnet_cidr", "10.9.0.0/24")
                    // A missing IP is not in the retryable list, so it ends the loop unless a
                    // revoke also happened during this attempt.
                    if (assignedIp.isNullOrBlank()) throw IllegalStateException("管控未下发虚拟 IP")

                    // 4) Auth 之后才 establish
                    Thread.sleep(200L)
                    if (revokeGen != gen0) { Thread.sleep(350L * (attempt + 1)); continue }
                    val pfd = establishTun(assignedIp, mtu, subnetCidr)
                    // The descriptor is still owned here, so it is closed together with the engine
                    // session before retrying.
                    if (revokeGen != gen0) {
                        try { pfd.close() } catch (_: Exception) {}
                        try { RalvalorCore.engine.closeSession() } catch (_: Exception) { }
                        Thread.sleep(350L * (attempt + 1))
                        continue
                    }
                    // detachFd transfers ownership of the descriptor to the engine; from here on
                    // only the engine closes it.
                    RalvalorCore.engine.attachTun(pfd.detachFd().toLong())
                    if (revokeGen != gen0) {
                        // fd 已交给 engine，此处不可再 pfd.close()
                        try { RalvalorCore.engine.closeSession() } catch (_: Exception) { }
                        tunReadyAt = 0L
                        Thread.sleep(450L * (attempt + 1))
                        continue
                    }
                    tunReadyAt = SystemClock.elapsedRealtime()
                    startForegroundCompat(getString(R.string.notif_running))
                    pushLanInfo()
                    // 5) 隧道就绪后发送一次 up
                    try { RalvalorCore.engine.maybeSendUp() } catch (_: Exception) { }
                    // 6) 注册网络回调（网络变化时 pushLanInfo + notifyNetworkChanged）
                    registerNet()
                    Log.i(TAG, "connect ok attempt=${attempt + 1} ip=$assignedIp")
                    return
                } catch (e: Exception) {
                    lastErr = e
                    Log.e(TAG, "connect attempt ${attempt + 1} failed", e)
                    // Every failed attempt closes the session and clears tunReadyAt before
                    // deciding whether to retry.
                    try { RalvalorCore.engine.closeSession() } catch (_: Exception) { }
                    tunReadyAt = 0L
                    val txt = e.message ?: ""
                    // 非可重试错误：立即停止
                    val retryable = txt.contains("连接进行中") ||
                        txt.contains("正在断开") ||
                        txt.contains("系统未返回通道") ||
                        txt.contains("会话已取消") ||
                        txt.contains("请先 Auth") ||
                        txt.contains("请先 Init") ||
                        revokeGen != gen0
                    // Retry is decided by matching message substrings, so changing the engine's
                    // error text changes this behavior. The delay is 400*(attempt+1) ms: 400, 800,
                    // up to 3200 ms.
                    if (!retryable) throw e
                    try { RalvalorCore.engine.markConnecting() } catch (_: Exception) { }
                    Thread.sleep(400L * (attempt + 1))
                }
            }
            // Reached only after all 8 attempts failed with retryable errors.
            throw lastErr ?: IllegalStateException("连接失败")
        } catch (e: Exception) {
            // Final failure: the error is recorded in the engine, any connect wait is cancelled
            // and the service stops itself.
            Log.e(TAG, "connect failed", e)
            try { RalvalorCore.engine.closeSession() } catch (_: Exception) { }
            try {
                RalvalorCore.engine.setLastError(e.message ?: "连接失败")
            } catch (_: Exception) { }
            try { RalvalorCore.engine.cancelConnectWait() } catch (_: Exception) { }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } finally {
            // Also cleared on success, so a later onRevoke sees wasConnecting false and stops the
            // whole session.
            connectAlive = false
        }
    }

    private fun establishTun(ip: String, mtu: Int, subnetCidr: String): ParcelFileDescriptor {
        val builder = Builder()
            .setSession(getString(R.string.session_name))
            .setMtu(if (mtu > 0) mtu else 1280)
            .addAddress(ip, 32)
            .setBlocking(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // 仅用服务端下发的 VPN 子网（如 10.9.0.0/24），格式不对时退回 10.9.0.0/24
        val parts = subnetCidr.split("/")
        if (parts.size == 2) {
            val prefix = parts[1].toIntOrNull() ?: 24
            builder.addRoute(parts[0], prefix)
        } else {
            builder.addRoute("10.9.0.0", 24)
        }
        // A null result raises a message that is in the retryable list, so the loop tries again.
        return builder.establish() ?: throw IllegalStateException("系统未返回通道")
    }

    /**
     * The counter increments after unregisterNet. A running connect only has its session closed
     * and re-marked as connecting, and otherwise the whole session is stopped.
     */
    override fun onRevoke() {
        super.onRevoke()
        unregisterNet()
        revokeGen++
        val wasConnecting = connectAlive
        // 清除 TUN 就绪标记
        tunReadyAt = 0L
        Thread {
            if (!wasConnecting) {
                stopSession()
            } else {
                // 握手/attach 中：不杀 worker，只关旧会话，让 runConnectLoop 重试
                try {
                    RalvalorCore.engine.closeSession()
                    RalvalorCore.engine.markConnecting()
                } catch (_: Exception) { }
            }
        }.start()
        if (wasConnecting) {
            Log.w(TAG, "onRevoke during connect, worker will retry gen=$revokeGen")
            startForegroundCompat(getString(R.string.notif_connecting))
        }
    }

    /**
     * Stops any running loop and the network callback; the engine session is not disconnected
     * here.
     */
    override fun onDestroy() {
        connectAlive = false
        unregisterNet()
        super.onDestroy()
    }

    /** 调用 collect() 上报本机 LAN 信息到 engine。失败不阻断。 */
    private fun pushLanInfo() {
        try {
            val info = LanInfoCollector.collect()
            RalvalorCore.engine.setLanInfo(info.localIp, info.cidrsJson)
            Log.i(TAG, "lan info ip=${info.localIp} cidrs=${info.cidrsJson}")
        } catch (e: Exception) {
            Log.w(TAG, "lan collect failed", e)
        }
    }

    /**
     * Unregistering first keeps netCb from being registered twice, and resetting the dedupe fields
     * makes the next onAvailable always report.
     */
    private fun registerNet() {
        unregisterNet()
        lastDefaultNet = null
        lastTransport = -1
        cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            cm?.registerDefaultNetworkCallback(netCb)
        } catch (_: Exception) { }
    }

    private fun unregisterNet() {
        try {
            cm?.unregisterNetworkCallback(netCb)
        } catch (_: Exception) { }
        cm = null
    }

    /**
     * Synchronized on the same monitor as startConnectWorker, so a stop and a worker start do not
     * interleave.
     */
    private fun stopSession() {
        synchronized(this) {
            try { RalvalorCore.engine.disconnect() } catch (_: Exception) { }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun startForegroundCompat(text: String) {
        val notification = buildNotification(text)
        // On API 34 and above a foreground service type must be passed; older versions use the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIF_ID, notification)
        }
    }

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is recreated on every notification; registering an existing id again does
        // not create a duplicate.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notif_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        nm?.createNotificationChannel(channel)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.session_name))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }
}
