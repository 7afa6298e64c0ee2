/*
 * Drives the join-code flows of the main screen with Robolectric and the Compose test rule. It
 * covers scanning a code to fill the settings, asking for the camera permission, showing, copying
 * and saving the generated QR code, and getting a free-space token before following the upgrade
 * link. Each test first sets the camera permission or the engine config, then calls launch. It
 * then acts on the screen and checks the ui state, the toast and the engine's config JSON. The
 * scan helper answers the started scanner activity with a SCAN_RESULT extra, so no camera is
 * involved.
 */
package com.ralvalor.sdwan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class JoinCodeTest : AppTest() {
    /** Taps 扫码配置入网 and answers the scanner with [code]. */
    private fun scan(code: String) {
        click("扫码配置入网")
        // The tap must have started the portrait capture activity for a result. Reading it from
        // the shadow also takes it off the queue, so a second scan sees only its own start.
        val scanner = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PortraitCaptureActivity::class.java.name, scanner.component!!.className)
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        run(300)
    }

    @Test
    fun scannedJoinCodeFillsAndSavesTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch()
        val token = engine.applyFreeSpace()
        // generateJoinQR returns JSON. Only its payload string is what a scanner would read from
        // the image, so that string goes straight to scan.
        val code = JSONObject(engine.generateJoinQR("custom", "https://ctl.lan.test", token)).getString("payload")
        scan(code)
        assertEquals("已填入入网码，请点左侧连接", ui.toast)
        // A valid code fills mode, controller address and token together. The next assertion shows
        // the token was also saved into the engine config, not only into the form.
        assertEquals(listOf("custom", "https://ctl.lan.test", token), listOf(ui.apiMode, ui.serverUrl, ui.token))
        assertEquals(token, JSONObject(engine.configJSON()).getString("token"))
        // Any text that is not a join code must end in the invalid-code toast rather than an error
        // escaping the activity.
        scan("not a join code")
        assertEquals("入网码无效", ui.toast)
    }

    @Test
    fun scanWithoutCameraPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch()
        click("扫码配置入网")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // The shadow does not answer permission requests by itself, so the denial is delivered by
        // hand with the request code and permissions the activity asked with.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        run(200)
        assertEquals("请授予相机权限后再扫码", ui.toast)
    }

    @Test
    fun joinCodeDialogShowsCopiesAndSavesTheCode() {
        val token = configure()
        launch()
        compose.onNodeWithContentDescription("客户端设置").performClick()
        click("生成邀请码")
        runUntil { ui.joinQrShow }
        compose.onNodeWithText("入网码二维码").assertExists()
        // The QR image is decoded back to text with ZXing, so the test proves the PNG really
        // encodes the payload and not just that some image exists.
        val png = ImageIO.read(Base64.getDecoder().decode(ui.joinQrPngB64).inputStream())
        // getRGB fills one int per pixel, row after row, which is the layout RGBLuminanceSource
        // takes.
        val pixels = png.getRGB(0, 0, png.width, png.height, null, 0, png.width)
        val source = RGBLuminanceSource(png.width, png.height, pixels)
        val payload = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        // The decoded payload must parse back to the token that configure() saved.
        assertEquals(token, JSONObject(engine.parseJoinQR(payload)).getString("token"))
        compose.onNodeWithText("复制字符串").performClick()
        assertEquals(payload, clipboardText())
        compose.onNodeWithText("保存图片到相册").performClick()
        assertEquals("已保存到相册", ui.toast)
        compose.onNodeWithText("关闭").performClick()
        assertFalse(ui.joinQrShow)
    }

    @Test
    fun freeSpaceTokenThenUpgradeLink() {
        RalvalorCore.init(app)
        // The engine starts in custom mode with a free-space token, so switching to the official
        // mode and pressing the token button is what has to change it.
        engine.setConfig("custom", "https://ctl.lan.test", engine.applyFreeSpace(), 0, false)
        launch()
        compose.onNodeWithContentDescription("客户端设置").performClick()
        click("内置官方接入")
        click("没有Token? 获取凭证")
        runUntil { ui.toast == "已获得免费空间" }
        assertEquals("official", ui.apiMode)
        assertTrue(ui.token.startsWith("NET_TOKEN_"))
        val prefs = app.getSharedPreferences("ralvalor", Context.MODE_PRIVATE)
        // The issued token must also be stored in the app's preferences, not only in the ui state.
        assertEquals(ui.token, prefs.getString("ralvalor_free5m_token", ""))
        click("当前为免费 5M，现在升级?")
        // The upgrade prompt opens a page whose address ends with the buytoken anchor.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("#buytoken"))
    }
}
