/*
 * Tests the settings screen. It checks what the app shows when started without credentials, that
 * saved settings and the device name come back after a restart, and how the engine's checks appear
 * as toasts. It also covers the access-service rows and the red error line for an unknown token.
 * restart closes the activity scenario and clears RalvalorCore's static engine field by
 * reflection, so the next launch builds a new engine from the saved data folder.
 */
package com.ralvalor.sdwan

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralvalor.sdwan.ui.RalvalorTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /** Ends the process and starts the app again on the same data folder. */
    private fun restart() {
        scenario.close()
        // Without clearing this static field, the next launch would reuse the live engine and the
        // test would not prove anything was read back from disk.
        RalvalorCore::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
        launch()
    }

    @Test
    fun launchWithoutCredentialsOpensSettings() {
        launch()
        // The shown app version; UpdateTest publishes 1.0.77 as the newer one.
        compose.onNodeWithText("1.0.76").assertExists()
        compose.onNodeWithContentDescription("节点管理").assertExists()
        compose.onNodeWithText("客户端常规设置").assertExists()
        assertEquals(RalvalorTab.Settings, ui.tab)
        assertEquals("请先在设置中填写组网凭证", ui.toast)
    }

    @Test
    fun savedSettingsSurviveARestart() {
        val token = engine(launch()).applyFreeSpace()
        compose.onNodeWithText("密钥 Token").performTextInput(token)
        click("高级设置")
        // 14a00 is saved as 1400, so non-digits are dropped from the MTU field.
        compose.onNodeWithText("MTU").performTextReplacement("14a00")
        // onNode needs exactly one match, so the auto-connect switch is the only toggleable node
        // here; it is switched off.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("保存设置并重连")
        assertEquals("配置已保存", ui.toast)
        restart()
        // With a saved token the app opens on the peers tab.
        assertEquals(RalvalorTab.Peers, ui.tab)
        assertEquals(token, ui.token)
        assertEquals("1400", ui.mtu)
        assertFalse(ui.autoConnect)
    }

    @Test
    fun engineRejectsBadSettings() {
        launch()
        // NET_TOKEN_short is 15 characters, one short, so saving is refused with the engine's
        // error text.
        compose.onNodeWithText("密钥 Token").performTextInput("NET_TOKEN_short")
        click("保存设置并重连")
        assertEquals("无效的组网空间 Token", ui.toast)
        // Set directly on the ui state: a valid token, but custom mode with no controller address.
        ui.token = "NET_TOKEN_0123456789abcdef"
        ui.apiMode = "custom"
        click("保存设置并重连")
        assertEquals("自建模式需要填写控制器地址", ui.toast)
    }

    @Test
    fun accessServiceRows() {
        launch()
        ui.apiMode = "custom"
        // Even in custom mode the official host row is shown.
        compose.onNodeWithText("sdwan-portal.example").assertExists()
        click("内置官方接入")
        assertEquals("official", ui.apiMode)
        click("单独指定")
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        // The help link opens a web page at the Self-hosted anchor.
        assertTrue(web.dataString!!.endsWith("#Self-hosted"))
    }

    @Test
    fun invalidTokenOpensSettingsWithTheRedLine() {
        RalvalorCore.init(app)
        // A well-formed token that no space was issued for. The config is accepted, but connecting
        // fails and the app switches to settings.
        engine.setConfig("official", "", "NET_TOKEN_neverIssuedByController", 0, false)
        launch()
        tap("一键连接组网")
        runUntil { ui.tab == RalvalorTab.Settings }
        assertEquals("token无效或者过期", ui.error)
        // The on-screen line adds a full stop to the error text.
        compose.onNodeWithText("token无效或者过期。").assertExists()
    }

    @Test
    fun deviceNameIsTheLocalNodesRemark() {
        configure()
        launch()
        compose.onNodeWithContentDescription("客户端设置").performClick()
        // The device name field sets the local node's remark, which shows as its name after the
        // restart.
        compose.onNodeWithText("设备备注名称").performScrollTo().performTextInput("客厅电视")
        click("保存设置并重连")
        restart()
        compose.onNodeWithText("客厅电视").assertExists()
        assertEquals("客厅电视", ui.hostname)
    }

    private fun engine(activity: MainActivity) = RalvalorCore.engine
}
