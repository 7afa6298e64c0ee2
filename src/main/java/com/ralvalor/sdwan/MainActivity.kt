/*
 * Runs the app's single screen: it owns a RalvalorUi state object, gives the Compose tree
 * callbacks that route into the methods here, and runs most engine queries on plain background
 * threads before posting results back with runOnUiThread. A main-thread Handler polls the engine
 * every second for status, peers, server and update progress. Each applied snapshot then runs
 * pollSideEffects, which handles the token-invalid redirect, reconnect backoff, update hints and
 * APK installation. A connect goes through saveSettings, an update pre-check, LAN info,
 * notification permission on Android 13+, VPN consent and finally a foreground service start.
 * Installer results arrive as intents, handled in both onCreate and onNewIntent.
 */
package com.ralvalor.sdwan

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.ralvalor.sdwan.ui.FeedbackItemUi
import com.ralvalor.sdwan.ui.RalvalorApp
import com.ralvalor.sdwan.ui.RalvalorTab
import com.ralvalor.sdwan.ui.RalvalorUi
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Shared screen state. It is written on the main thread, but poll workers also read ui.tab and
     * submitCoCreate reads the image list from a worker thread.
     */
    val ui = RalvalorUi()
    /**
     * Main-looper handler that carries the one-second poll chain and the delayed VPN consent
     * re-check.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by onDestroy; a poll callback that is already queued sees it and stops rescheduling,
     * which ends the chain.
     */
    @Volatile
    private var pollStopped = false
    @Volatile
    private var pollInFlight = false

    // 防连点：上次发起连接/重连的时刻
    private var lastConnectAt = 0L
    /**
     * Paired with reconnectBackoffMs: tryReconnect proceeds only when at least the current backoff
     * has passed since this timestamp.
     */
    private var lastReconnectAt = 0L
    // 重连退避（毫秒），成功后重置
    private var reconnectBackoffMs = 5000L

    /**
     * Whatever the user answers, the callback goes on to VPN consent, so a denied notification
     * permission does not stop the connect.
     */
    private val notifyPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { requestChannelAuth() }

    /**
     * Registered as a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires; the returned result code is ignored.
     */
    private val prepareLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Consent is re-checked with VpnService.prepare 800 ms after the result rather than
            // trusting the result code; null means consent is held.
            mainHandler.postDelayed({
                if (VpnService.prepare(this) == null) {
                    startSdwanService()
                } else {
                    try {
                        // Undoes the engine-side wait begun by markConnecting in continueConnect,
                        // so the engine does not keep waiting for a tunnel that will not start.
                        RalvalorCore.engine.cancelConnectWait()
                    } catch (_: Exception) {
                    }
                    ui.connecting = false
                    ui.showToast("未授权，无法连接", false)
                }
            }, 800)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // RalvalorCore must be initialised before anything below touches RalvalorCore.engine.
        RalvalorCore.init(this)
        ui.loadConfig()
        // Reads the token stored by applyFreeSpace under the same preferences file and key; a
        // missing value becomes an empty string.
        ui.freeTokenSaved = getSharedPreferences("ralvalor", Context.MODE_PRIVATE)
            .getString("ralvalor_free5m_token", "") ?: ""
        refreshUiAsync()

        setContent {
            RalvalorApp(
                ui = ui,
                onToggleConnect = { onToggleConnect() },
                onSaveSettings = { saveSettings(true) },
                onScanQr = { startScan() },
                onCopy = { v, label -> copyText(v, label) },
                onSaveRemark = { saveRemark() },
                onCheckUpdate = { Thread { RalvalorCore.engine.checkUpdateNow() }.start() },
                onApplyUpdate = { Thread { RalvalorCore.engine.applyUpdateNow() }.start() },
                onApplyFree = { applyFreeSpace() },
                onBuyToken = { openWeb("https://sdwan-portal.example/privateNetwork#buytoken") },
                onSelfHosted = { openWeb("https://sdwan-portal.example/privateNetwork#Self-hosted") },
                onGenerateJoinQr = { generateJoinQr() },
                onSaveJoinQr = { saveJoinQrImage() },
                onCoCreatePickGallery = { pickGallery.launch("image/*") },
                onCoCreateTakePhoto = { startCoCreateCamera() },
                onCoCreatePaste = { pasteCoCreateImage() },
                onCoCreateRemoveImage = { i ->
                    if (i in ui.coCreateImages.indices) {
                        // Builds a new list without the removed index and assigns it back, the
                        // same replace-not-mutate pattern the image add paths use.
                        val next = ui.coCreateImages.toMutableList()
                        next.removeAt(i)
                        ui.coCreateImages = next
                    }
                },
                onCoCreateSubmit = { p, t, d, inc -> submitCoCreate(p, t, d, inc) },
                onCoCreateRefresh = { refreshCoCreate() },
                onLoadConfig = { refreshConfigAsync() },
                onRefreshPeers = { refreshUiAsync() },
            )
        }
        // Starts the one-second status poll; it runs until onDestroy sets pollStopped.
        startUiPollLoop()

        try {
            // Picks up the flag that beginInstall writes before installing, so an app restarted by
            // an update can reconnect on its own; any failure leaves it false.
            pendingAfterUpdate = RalvalorCore.engine.consumePendingReconnect()
        } catch (_: Exception) {}

        // Covers the case where the activity is created by an installer status intent rather than
        // receiving it in onNewIntent.
        handleInstallStatus(intent)

        // Posted to the view queue so the check runs after setContent and loadConfig have
        // finished; without credentials, the user lands on Settings.
        window.decorView.post {
            if (!ui.configReady()) {
                ui.showToast("请先在设置中填写组网凭证", false)
                ui.tab = RalvalorTab.Settings
            }
        }

        // 开启自动连接或升级后待重连时，延迟尝试一次自动连接
        window.decorView.postDelayed({
            // autoTried limits this to one automatic attempt per activity instance, and
            // needReconnect is left to the reconnect path instead.
            val canAuto = (ui.autoConnect || pendingAfterUpdate)
            if (canAuto && ui.configReady() && !ui.connected && !ui.needReconnect && !autoTried) {
                autoTried = true
                onConnect()
            }
        }, 1500)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the launch intent.
        setIntent(intent)
        handleInstallStatus(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshUiAsync()
        // Returning to the foreground retries a dropped link, still throttled by the backoff in
        // tryReconnect.
        if (ui.needReconnect) tryReconnect()
        val upd = ui.update
        // Resumes an install the user may have unblocked by granting "install unknown apps" in
        // settings; installStarted prevents starting it a second time.
        if (upd.phase == "ready" && upd.apkPath.isNotBlank() && !installStarted && ApkInstaller.canInstall(this)) {
            installStarted = true
            beginInstall(upd.apkPath, upd.force)
        }
    }

    override fun onDestroy() {
        // The flag is set before super so any poll callback that runs afterwards stops instead of
        // posting again.
        pollStopped = true
        super.onDestroy()
    }

    private fun startUiPollLoop() {
        pollStopped = false
        scheduleUiPoll()
    }

    /**
     * Each tick posts the next one whether or not a query is running. A query that takes 2.5 s
     * starting at t=1 s makes the ticks at 2 s and 3 s skip, and the tick at 4 s starts the next
     * query.
     */
    private fun scheduleUiPoll() {
        if (pollStopped) return
        mainHandler.postDelayed({
            if (pollStopped) return@postDelayed
            if (!pollInFlight) {
                pollInFlight = true
                Thread {
                    try {
                        // Peers are fetched only while the Peers tab is open, so other tabs skip
                        // that call.
                        val wantPeers = ui.tab == RalvalorTab.Peers
                        val st = RalvalorCore.engine.statusJSON()
                        val pe = if (wantPeers) RalvalorCore.engine.peersJSON() else ""
                        val sv = RalvalorCore.engine.serverJSON()
                        val up = RalvalorCore.engine.updateProgressJSON()
                        // All four strings are read on the worker thread and applied together on
                        // the main thread.
                        runOnUiThread { applyPollSnapshot(wantPeers, st, pe, sv, up) }
                    } catch (_: Exception) {
                    } finally {
                        // Runs even when a call throws, so one failed query cannot block every
                        // later tick.
                        pollInFlight = false
                    }
                }.start()
            }
            scheduleUiPoll()
        }, 1000)
    }

    private fun applyPollSnapshot(
        peersRequested: Boolean,
        st: String,
        pe: String,
        sv: String,
        up: String,
    ) {
        // The tab may have changed while the query ran; peer data fetched for a tab the user has
        // since left is dropped.
        val applyPeers = peersRequested && ui.tab == RalvalorTab.Peers
        ui.applySnapshot(st, pe, sv, up, applyPeers)
        // Side effects run only after the poll snapshot has been applied, so they act on fresh
        // state.
        pollSideEffects()
    }

    /**
     * Always fetches peers. Any failure drops the whole snapshot, unlike onConnect, which blanks
     * only the failed part.
     */
    fun refreshUiAsync() {
        Thread {
            try {
                val st = RalvalorCore.engine.statusJSON()
                val pe = RalvalorCore.engine.peersJSON()
                val sv = RalvalorCore.engine.serverJSON()
                val up = RalvalorCore.engine.updateProgressJSON()
                runOnUiThread { ui.applySnapshot(st, pe, sv, up, true) }
            } catch (_: Exception) {
            }
        }.start()
    }

    fun refreshConfigAsync() {
        Thread {
            try {
                // Config JSON comes from the engine and is applied on the main thread; failures
                // are ignored and the fields keep their values.
                val cfg = RalvalorCore.engine.configJSON()
                runOnUiThread { ui.applyConfigJson(cfg) }
            } catch (_: Exception) {
            }
        }.start()
    }

    fun onToggleConnect() {
        val now = System.currentTimeMillis()
        // 800 ms debounce: taps at 0 and 500 ms give one action, and a tap at 900 ms gives a
        // second. The timestamp is updated even when the ui.connecting check below then drops the
        // tap.
        if (now - lastConnectAt < 800) return
        lastConnectAt = now
        if (ui.connecting) return
        if (ui.connected) onDisconnect() else onConnect()
    }

    /** 把设置写入引擎，成功返回 true */
    fun saveSettings(toast: Boolean): Boolean {
        // A blank or non-numeric MTU is passed to the engine as 0.
        val mtu = ui.mtu.toIntOrNull() ?: 0
        return try {
            RalvalorCore.engine.setConfig(
                ui.apiMode,
                ui.serverUrl.trim(),
                ui.token.trim(),
                mtu.toLong(),
                ui.autoConnect,
            )
            // The device name is the local node's remark, kept by the engine.
            if (ui.sn.isNotBlank()) RalvalorCore.engine.setRemark(ui.sn, ui.hostname.trim())
            // Clears an earlier error only after setConfig has accepted the values.
            ui.error = ""
            if (toast) ui.showToast("配置已保存", true)
            true
        } catch (e: Exception) {
            // setConfig's exception message is shown directly; the false return lets callers
            // abort.
            ui.showToast(e.message ?: "配置无效", false)
            false
        }
    }

    private fun onConnect() {
        if (!ui.configReady()) {
            ui.showToast("请先填写组网凭证", false)
            ui.tab = RalvalorTab.Settings
            // Reloads the saved config into the form when credentials are incomplete.
            ui.loadConfig()
            return
        }
        // saveSettings has already shown its own error toast, so this returns without another one.
        if (!saveSettings(toast = false)) return
        ui.connecting = true
        ui.error = ""
        // Switches to Peers at once so the poll starts fetching peer data during the connect.
        ui.tab = RalvalorTab.Peers

        Thread {
            var updatePending = false
            try {
                // A true result blocks this connect until the update is done; an exception counts
                // as no update pending.
                updatePending = RalvalorCore.engine.prepareUpdateBeforeConnect()
            } catch (_: Exception) {
            }
            // A failed snapshot call leaves its part empty, which applySnapshot skips, so the
            // connect still goes ahead.
            val st = try { RalvalorCore.engine.statusJSON() } catch (_: Exception) { "" }
            val pe = try { RalvalorCore.engine.peersJSON() } catch (_: Exception) { "" }
            val sv = try { RalvalorCore.engine.serverJSON() } catch (_: Exception) { "" }
            val up = try { RalvalorCore.engine.updateProgressJSON() } catch (_: Exception) { "" }
            runOnUiThread {
                ui.applySnapshot(st, pe, sv, up, true)
                // The message depends on the phase in the snapshot just applied: downloading,
                // error (with the engine's message if it has one) or a generic upgrade-first text.
                if (updatePending) {
                    ui.connecting = false
                    ui.tab = RalvalorTab.Settings
                    ui.showToast(
                        when (ui.update.phase) {
                            "downloading" -> "连接前检测到新版本，正在先下载升级包"
                            "error" -> ui.update.message.ifBlank { "新版本下载失败，请先完成升级后再连接" }
                            else -> "连接前需要先完成客户端升级"
                        },
                        false,
                    )
                    return@runOnUiThread
                }
                // Runs on the main thread because it may launch a permission request.
                continueConnect()
            }
        }.start()
    }

    /**
     * The LAN report and the connecting mark are best-effort; their failures do not stop the
     * connect.
     */
    private fun continueConnect() {
        try {
            val lan = LanInfoCollector.collect()
            RalvalorCore.engine.setLanInfo(lan.localIp, lan.cidrsJson)
        } catch (_: Exception) {
        }
        try {
            RalvalorCore.engine.markConnecting()
        } catch (_: Exception) {
        }

        // On Android 13+ without notification permission, this asks first, and notifyPermission's
        // callback resumes at requestChannelAuth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        requestChannelAuth()
    }

    /**
     * Set once the delayed auto-connect in onCreate fires, so that path runs at most once per
     * instance.
     */
    private var autoTried = false
    /**
     * True when the engine reported a reconnect left pending by a previous update install.
     */
    private var pendingAfterUpdate = false
    /**
     * Guards beginInstall against starting twice. It is cleared on idle or error phases, on
     * install hints, failures and success.
     */
    private var installStarted = false
    /**
     * Makes the unknown-sources settings screen open only once per update cycle from the poll.
     */
    private var askedUnknownSource = false
    /**
     * The last update message already toasted, so a repeated poll does not toast it again.
     */
    private var lastUpdateHint = ""

    private fun requestChannelAuth() {
        // prepare returns an intent when the user still has to grant VPN consent, and null when
        // consent is already held.
        val prep = VpnService.prepare(this)
        if (prep != null) prepareLauncher.launch(prep) else startSdwanService()
    }

    private fun startSdwanService() {
        // Repeats prepareLauncher's failure path for a consent that was revoked between the check
        // and this call.
        if (VpnService.prepare(this) != null) {
            try {
                RalvalorCore.engine.cancelConnectWait()
            } catch (_: Exception) {
            }
            ui.connecting = false
            ui.showToast("未授权，无法连接", false)
            return
        }
        val intent = Intent(this, RalvalorSdwanService::class.java).apply {
            action = RalvalorSdwanService.ACTION_CONNECT
        }
        // ContextCompat uses startForegroundService on API 26+ and startService below.
        ContextCompat.startForegroundService(this, intent)
        ui.connecting = true
    }

    /**
     * Updates the UI optimistically: connected is cleared and connecting set before the service
     * confirms, and the toast is shown immediately.
     */
    private fun onDisconnect() {
        try {
            RalvalorCore.engine.markDisconnecting()
        } catch (_: Exception) {
        }
        ui.connecting = true
        ui.connected = false
        ui.selected = null
        val intent = Intent(this, RalvalorSdwanService::class.java).apply {
            action = RalvalorSdwanService.ACTION_DISCONNECT
        }
        // A plain startService is used here, not startForegroundService.
        startService(intent)
        ui.showToast("已断开组网", true)
    }

    /** 重连，带指数退避 */
    private fun tryReconnect() {
        val now = System.currentTimeMillis()
        if (now - lastReconnectAt < reconnectBackoffMs) return
        lastReconnectAt = now
        reconnectBackoffMs = (reconnectBackoffMs * 2).coerceAtMost(60_000L)
        onConnect()
    }

    private fun pollSideEffects() {
        // An invalid token wins over everything else; Settings is forced and the config reloaded
        // only when the user is not already there.
        if (ui.tokenInvalid()) {
            if (ui.tab != RalvalorTab.Settings) {
                ui.tab = RalvalorTab.Settings
                ui.loadConfig()
            }
        } else if (ui.connected) {
            reconnectBackoffMs = 5000L
        } else if (ui.needReconnect && !ui.connecting) {
            tryReconnect()
        }

        val upd = ui.update
        // While checking or downloading, the remembered hint is reset so the same result can be
        // toasted again in the next cycle.
        if (upd.phase == "checking" || upd.phase == "downloading") {
            lastUpdateHint = ""
        } else if (upd.message.isNotBlank() && upd.message != lastUpdateHint) {
            // Only the skipped and idle phases toast. Idle toasts only when its message contains
            // the already-up-to-date text, and then shows a fixed text.
            when (upd.phase) {
                "skipped" -> {
                    lastUpdateHint = upd.message
                    ui.showToast(upd.message, true)
                }
                "idle" -> {
                    if (upd.message.contains("已是最新")) {
                        lastUpdateHint = upd.message
                        ui.showToast("当前已是最新版本", true)
                    }
                }
            }
        }

        // A ready APK is installed once. Without install permission, the settings screen is opened
        // once instead, and onResume retries after the user returns.
        if (upd.phase == "ready" && upd.apkPath.isNotBlank() && !installStarted) {
            if (!ApkInstaller.canInstall(this)) {
                if (!askedUnknownSource) {
                    askedUnknownSource = true
                    ui.showToast("请允许「安装未知应用」后返回本应用", false)
                    ApkInstaller.openInstallPermission(this)
                }
            } else {
                installStarted = true
                beginInstall(upd.apkPath, upd.force)
            }
        }
        // Idle or error ends the update cycle, so the next ready phase can install or ask again.
        if (upd.phase == "idle" || upd.phase == "error") {
            installStarted = false
            askedUnknownSource = false
        }
    }

    private fun beginInstall(path: String, force: Boolean) {
        // The permission is re-checked because the onResume and poll callers can race with the
        // user revoking it.
        if (!ApkInstaller.canInstall(this)) {
            installStarted = false
            askedUnknownSource = false
            ui.showToast("请允许「安装未知应用」后返回本应用", false)
            ApkInstaller.openInstallPermission(this)
            return
        }
        try {
            // Persists the reconnect flag before the install, because installing replaces this
            // process; onCreate consumes it on the next launch.
            RalvalorCore.engine.writePendingReconnect()
        } catch (_: Exception) {}
        // The service is suspended when connected or when the update is forced, and the UI flags
        // are cleared locally rather than waiting for a poll.
        if (ui.connected || force) {
            val intent = Intent(this, RalvalorSdwanService::class.java).apply {
                action = RalvalorSdwanService.ACTION_SUSPEND
            }
            startService(intent)
            ui.connecting = false
            ui.connected = false
        }
        try {
            RalvalorCore.engine.markUpdateApplying()
        } catch (_: Exception) {
        }
        Thread {
            try {
                // A non-null hint means the install did not start; it is treated like a failure. A
                // null result waits for the status intent handled in handleInstallStatus.
                val hint = ApkInstaller.install(this, File(path))
                if (hint != null) {
                    runOnUiThread {
                        installStarted = false
                        try {
                            RalvalorCore.engine.clearUpdateProgress()
                        } catch (_: Exception) {
                        }
                        ui.showToast(hint, false)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    installStarted = false
                    try {
                        RalvalorCore.engine.clearUpdateProgress()
                    } catch (_: Exception) {
                    }
                    ui.showToast(e.message ?: "安装失败", false)
                }
            }
        }.start()
    }

    /**
     * Checks the explicit component, then the explicit package, then whatever PackageManager
     * resolves the intent to. An intent that resolves to nothing counts as not ours.
     */
    private fun targetsOwnPackage(target: Intent): Boolean {
        if (target.component?.packageName == packageName || target.`package` == packageName) return true
        val resolved = target.resolveActivity(packageManager) ?: return false
        return resolved.packageName == packageName
    }

    private fun handleInstallStatus(intent: Intent?) {
        if (intent?.action != ApkInstaller.ACTION_INSTALL_STATUS) return
        // A missing status gives Int.MIN_VALUE, which matches no branch, so the intent is ignored.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                installStarted = false
                try {
                    RalvalorCore.engine.clearUpdateProgress()
                } catch (_: Exception) {
                }
                ui.showToast("升级完成", true)
            }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 adds the typed getParcelableExtra overload; older versions use the
                // deprecated untyped one with a cast.
                val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                }
                // The installer's confirmation intent is started only when it does not resolve to
                // this app, and only after the URI permission grant flags are removed, so the
                // started activity gets no URI grants through those flags.
                if (i != null && !targetsOwnPackage(i)) {
                    i.removeFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    )
                    startActivity(i)
                }
            }
            PackageInstaller.STATUS_FAILURE,
            PackageInstaller.STATUS_FAILURE_ABORTED,
            PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_CONFLICT,
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_STORAGE -> {
                installStarted = false
                try {
                    RalvalorCore.engine.clearUpdateProgress()
                } catch (_: Exception) {
                }
                // Read by its literal key with a default of 0 when absent, then passed with the
                // status and message to ApkInstaller.explainFailure.
                val legacy = intent.getIntExtra(
                    "android.content.pm.extra.LEGACY_STATUS",
                    0,
                )
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                ui.showToast(
                    ApkInstaller.explainFailure(status, msg, legacy),
                    false,
                )
            }
        }
    }

    fun startScan() {
        // Requests the camera permission first; cameraPermission's callback then starts the scan.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        launchScan()
    }

    /**
     * This launcher and the ones below are property initializers, so they are registered during
     * construction, before the activity starts.
     */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) {
                launchScan()
            } else {
                ui.showToast("请授予相机权限后再扫码", false)
            }
        }

    private val coCreateCameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (ok) takePhotoPreview.launch(null) else ui.showToast("未授予相机权限", false)
        }

    /**
     * Each returned URI is added in turn, so once three images are stored, every further URI
     * toasts the limit message.
     */
    internal val pickGallery =
        registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            uris?.forEach { addCoCreateImageFromUri(it) }
        }

    private val takePhotoPreview =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
            bmp ?: return@registerForActivityResult
            try {
                val out = ByteArrayOutputStream()
                // Compressed to JPEG at quality 85. The limits are checked after compression: at
                // most 3 images, and at most 1,500,000 bytes of compressed data.
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
                val bytes = out.toByteArray()
                if (ui.coCreateImages.size >= 3) {
                    ui.showToast("最多 3 张图片", false)
                    return@registerForActivityResult
                }
                if (bytes.size > 1_500_000) {
                    ui.showToast("图片过大", false)
                    return@registerForActivityResult
                }
                // Images are kept as unwrapped Base64 strings, the same form submitCoCreate
                // serializes into a JSON array.
                ui.coCreateImages = ui.coCreateImages +
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                ui.showToast(e.message ?: "拍照失败", false)
            }
        }

    private fun launchScan() {
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("扫描入网码")
            setBeepEnabled(false)
            // Uses PortraitCaptureActivity with the orientation locked, QR format only and no
            // beep.
            setCaptureActivity(PortraitCaptureActivity::class.java)
            setOrientationLocked(true)
        }
        scanLauncher.launch(opts)
    }

    private val scanLauncher =
        registerForActivityResult(ScanContract()) { result ->
            val raw = result.contents ?: return@registerForActivityResult
            applyJoinQr(raw)
        }

    private fun applyJoinQr(raw: String) {
        try {
            // The engine parses the raw code into JSON; a blank api_mode defaults to official, and
            // a missing api or token becomes an empty string through optString.
            val j = JSONObject(RalvalorCore.engine.parseJoinQR(raw))
            ui.apiMode = j.optString("api_mode").ifBlank { "official" }
            ui.serverUrl = j.optString("api")
            ui.token = j.optString("token")
            ui.tab = RalvalorTab.Settings
            // On failure, saveSettings shows its own toast, so only success is reported here.
            if (saveSettings(toast = false)) ui.showToast("已填入入网码，请点左侧连接", true)
        } catch (e: Exception) {
            ui.showToast(e.message ?: "入网码无效", false)
        }
    }

    fun saveRemark() {
        // Target and draft are captured on the main thread before the worker starts. A blank draft
        // is still sent, and the toast then reports the remark as cleared.
        val target = ui.remarkTarget ?: return
        val text = ui.remarkDraft
        Thread {
            try {
                RalvalorCore.engine.setRemark(target.id, text)
                // Called from the worker, this starts another thread to refresh the peer list with
                // the new remark.
                refreshUiAsync()
                runOnUiThread { ui.showToast(if (text.isBlank()) "已清除备注" else "备注已保存", true) }
            } catch (e: Exception) {
                runOnUiThread { ui.showToast(e.message ?: "备注保存失败", false) }
            }
        }.start()
    }

    fun applyFreeSpace() {
        Thread {
            try {
                val token = RalvalorCore.engine.applyFreeSpace()
                runOnUiThread {
                    // Stored under the key that onCreate reads back into freeTokenSaved on the
                    // next launch.
                    getSharedPreferences("ralvalor", Context.MODE_PRIVATE)
                        .edit().putString("ralvalor_free5m_token", token).apply()
                    // The mode and token are set after loadConfig so the reload does not overwrite
                    // them. The token is stored only in preferences here, and nothing in this
                    // method writes it to the engine config.
                    ui.freeTokenSaved = token
                    ui.error = ""
                    ui.loadConfig()
                    ui.apiMode = "official"
                    ui.token = token
                    ui.showToast("已获得免费空间", true)
                }
            } catch (e: Exception) {
                runOnUiThread { ui.showToast(e.message ?: "申请失败", false) }
            }
        }.start()
    }

    fun generateJoinQr() {
        Thread {
            try {
                // Uses the current form values, trimmed, even if they have not been saved yet.
                val json = RalvalorCore.engine.generateJoinQR(
                    ui.apiMode,
                    ui.serverUrl.trim(),
                    ui.token.trim(),
                )
                val obj = JSONObject(json)
                runOnUiThread {
                    ui.joinQrPayload = obj.optString("payload")
                    ui.joinQrPngB64 = obj.optString("png_base64")
                    // The QR is shown only when PNG data came back; an empty payload alone does
                    // not block it.
                    ui.joinQrShow = ui.joinQrPngB64.isNotBlank()
                    if (!ui.joinQrShow) ui.showToast("生成入网码失败", false)
                }
            } catch (e: Exception) {
                runOnUiThread { ui.showToast(e.message ?: "生成入网码失败", false) }
            }
        }.start()
    }

    fun saveJoinQrImage() {
        val b64 = ui.joinQrPngB64
        if (b64.isBlank()) {
            ui.showToast("没有可保存的图片", false)
            return
        }
        try {
            // Base64.DEFAULT decoding also accepts the line breaks that NO_WRAP encoding would
            // leave out.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // The millisecond timestamp gives each saved image a distinct display name.
            val name = "ralvalor-join-qr-${System.currentTimeMillis()}.png"
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10+, IS_PENDING hides the entry while the bytes are written; the
                    // update below sets it to 0 to publish it.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: throw IllegalStateException("无法创建相册条目")
            // A null output stream skips use and reaches the elvis, turning it into an exception
            // and a toast.
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: throw IllegalStateException("无法写入图片")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.clear()
                cv.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, cv, null, null)
            }
            ui.showToast("已保存到相册", true)
        } catch (e: Exception) {
            ui.showToast(e.message ?: "保存失败", false)
        }
    }

    fun openWeb(url: String) {
        try {
            // A missing browser shows up as an exception, which is caught and shown as a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            ui.showToast(e.message ?: "无法打开浏览器", false)
        }
    }


    private fun addCoCreateImageFromUri(uri: Uri) {
        // The count is checked before reading, so no bytes are read once three images are stored.
        if (ui.coCreateImages.size >= 3) {
            ui.showToast("最多 3 张图片", false)
            return
        }
        try {
            val stream = contentResolver.openInputStream(uri) ?: return
            val bytes = stream.use { it.readBytes() }
            // Gallery and clipboard images are stored as raw bytes without recompression, so they
            // face the same 1,500,000-byte cap as camera JPEGs but in their original format.
            if (bytes.isEmpty() || bytes.size > 1_500_000) {
                ui.showToast("图片过大或为空", false)
                return
            }
            ui.coCreateImages = ui.coCreateImages +
                Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            ui.showToast(e.message ?: "读取图片失败", false)
        }
    }

    fun startCoCreateCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            coCreateCameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        takePhotoPreview.launch(null)
    }

    fun pasteCoCreateImage() {
        try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: run {
                ui.showToast("剪贴板为空", false)
                return
            }
            // Only the first clip item with a URI is used, and the method returns even if that
            // image is rejected. Text-only clips fall through to the no-image toast.
            for (i in 0 until clip.itemCount) {
                val uri = clip.getItemAt(i).uri ?: continue
                addCoCreateImageFromUri(uri)
                return
            }
            ui.showToast("剪贴板中没有图片", false)
        } catch (e: Exception) {
            ui.showToast(e.message ?: "粘贴失败", false)
        }
    }

    fun submitCoCreate(
        category: String,
        title: String,
        description: String,
        includeLogs: Boolean,
    ) {
        // Blank title or description is rejected before any thread starts. coCreateSubmitting
        // stays true until the worker reports back.
        if (title.isBlank() || description.isBlank()) {
            ui.showToast("请填写标题和描述", false)
            return
        }
        ui.coCreateSubmitting = true
        Thread {
            try {
                // The image list is read on the worker thread and sent as a JSON array of Base64
                // strings.
                val imgsJson = JSONArray(ui.coCreateImages).toString()
                RalvalorCore.engine.submitFeedback(category, title, description, imgsJson, includeLogs)
                runOnUiThread {
                    // On success the attached images are cleared and the list is reloaded so the
                    // new entry shows.
                    ui.coCreateImages = emptyList()
                    ui.coCreateSubmitting = false
                    ui.showToast("提交成功", true)
                    refreshCoCreate()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    ui.coCreateSubmitting = false
                    ui.showToast(e.message ?: "提交失败", false)
                }
            }
        }.start()
    }

    fun refreshCoCreate() {
        Thread {
            try {
                val json = RalvalorCore.engine.listMyFeedbacks()
                val arr = JSONArray(json)
                val items = mutableListOf<FeedbackItemUi>()
                // Missing fields become empty strings through optString; any failure keeps the
                // previously shown list.
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    items.add(
                        FeedbackItemUi(
                            id = o.optString("id"),
                            category = o.optString("category"),
                            title = o.optString("title"),
                            description = o.optString("description"),
                            status = o.optString("status"),
                            adminReply = o.optString("admin_reply"),
                            repliedAt = o.optString("replied_at"),
                            createdAt = o.optString("created_at"),
                        )
                    )
                }
                runOnUiThread { ui.coCreateItems = items }
            } catch (_: Exception) {
            }
        }.start()
    }

    fun copyText(value: String, label: String) {
        // Blank values are not copied; the label names the item in both the clip and the toast.
        if (value.isBlank()) {
            ui.showToast("无可复制内容", false)
            return
        }
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, value))
        ui.showToast("已复制$label", true)
    }
}
