package com.ralvalor.sdwan

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralvalor.sdwan.ui.RalvalorTab
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import standin.ShadowEngine
import standin.ShadowVpnBuilder
import zenvilio.Engine

class ConnectTest : AppTest() {
    private fun connect() {
        Thread.sleep(800) // the app drops taps within 800 ms of the last one
        tap("一键连接组网")
        runUntil { ui.connected }
    }

    private fun status() = JSONObject(engine.statusJSON())

    @Test
    fun connectBringsUpTheTunnel() {
        configure()
        launch()
        connect()
        assertTrue(ui.assignedIp.startsWith("10.9.0."))
        assertEquals(ui.assignedIp + "/32", ShadowVpnBuilder.address())
        compose.onNodeWithContentDescription("断开组网连接").assertExists()
        compose.onNodeWithText("已连接").assertExists()
        val nm = app.getSystemService(NotificationManager::class.java)
        val text = shadowOf(nm).allNotifications.last().extras.getString("android.text")
        assertEquals("组网已连接，正在运行", text)
    }

    /** An engine whose status call throws once on the connect worker, after its update check. */
    @Implements(Engine::class)
    class StatusFailsOnConnect : ShadowEngine() {
        private val onConnectWorker = ThreadLocal<Boolean>()

        @Implementation
        override fun prepareUpdateBeforeConnect(): Boolean {
            onConnectWorker.set(true)
            return super.prepareUpdateBeforeConnect()
        }

        @Implementation
        override fun statusJSON(): String {
            if (onConnectWorker.get() == true) {
                onConnectWorker.remove()
                throw IllegalStateException("engine status failed")
            }
            return super.statusJSON()
        }
    }

    @Test
    @Config(shadows = [StatusFailsOnConnect::class])
    fun connectGoesOnWhenTheEngineSnapshotFails() {
        configure()
        launch()
        connect()
    }

    @Test
    fun connectWithoutCredentialsOpensSettings() {
        launch()
        ui.tab = RalvalorTab.Peers
        tap("一键连接组网")
        assertEquals("请先填写组网凭证", ui.toast)
        assertEquals(RalvalorTab.Settings, ui.tab)
        assertTrue(service == null)
    }

    @Test
    fun disconnectEndsTheSession() {
        configure()
        launch()
        connect()
        Thread.sleep(800)
        tap("断开组网连接")
        assertEquals("已断开组网", ui.toast)
        runUntil { !ui.connecting }
        assertFalse(ui.connected)
        assertFalse(status().getBoolean("connected"))
        compose.onNodeWithContentDescription("一键连接组网").assertExists()
    }

    @Test
    fun autoConnectAtStartAndReconnectAfterADrop() {
        configure(autoConnect = true)
        launch()
        runUntil { ui.connected }
        // The session drops (the app suspends it for an update): the engine asks for a reconnect.
        service!!.withIntent(Intent(RalvalorSdwanService.ACTION_SUSPEND)).startCommand(0, 3)
        runUntil { ui.needReconnect }
        runUntil { ui.connected }
    }

    @Test
    fun retriesARetryableErrorButStopsOnAnother() {
        configure()
        launch()
        engine.markDisconnecting() // a disconnect is still under way: auth answers 正在断开
        tap("一键连接组网")
        run(1000)
        assertFalse(ui.connected)
        engine.disconnect()
        runUntil { ui.connected }

        engine.setConfig("official", "", "NET_TOKEN_neverIssuedByController", 0, false)
        service!!.withIntent(Intent(RalvalorSdwanService.ACTION_DISCONNECT)).startCommand(0, 4)
        runUntil { !ui.connected && !ui.connecting }
        service!!.withIntent(Intent(RalvalorSdwanService.ACTION_CONNECT)).startCommand(0, 5)
        runUntil { ui.error.isNotEmpty() }
        assertEquals("token无效或者过期", ui.error)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun serviceTellsTheEngineOfNetworkChangesRevokeAndSuspend() {
        configure()
        launch()
        connect()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val before = JSONObject(engine.serverJSON()).getInt("reprobe_count")
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        assertEquals(before + 1, JSONObject(engine.serverJSON()).getInt("reprobe_count"))

        service!!.get().onRevoke() // not connecting: the session is stopped
        runUntil { !ui.connected && !ui.connecting }
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)

        connect()
        service!!.withIntent(Intent(RalvalorSdwanService.ACTION_SUSPEND)).startCommand(0, 6)
        runUntil { !status().getBoolean("connected") }
        assertTrue(status().getBoolean("need_reconnect"))
    }
}
