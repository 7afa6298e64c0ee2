/*
 * Tests in-app updates. publish writes a catalog folder offering version 1.0.77 with the APK's
 * SHA-256 and points the ralvalor.update.dir system property at it, and unpublish clears that
 * property after every test. One test checks for the update, downloads it, installs it and then
 * feeds the activity install-status intents. The other shows that a forced update blocks
 * connecting. deliver calls the activity's onNewIntent by reflection, the way a launch into a
 * singleTop activity would.
 */
package com.ralvalor.sdwan

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralvalor.sdwan.ui.RalvalorTab
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    /** Publishes version 1.0.77 in an update catalog folder. */
    private fun publish(force: Boolean) {
        val dir = Files.createTempDirectory("catalog").toFile()
        // 300,000 bytes in a repeating pattern: byte n holds n mod 251, so byte 251 is 0 again.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        File(dir, "app.apk").writeBytes(apk)
        // Lowercase two-digit hex per byte, the form the catalog's sha256 is written in.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        File(dir, "catalog.json").writeText(
            JSONObject().put("version", "1.0.77").put("sha256", sha).put("force", force).put("file", "app.apk").toString(),
        )
        // Set before launch, so the app's first check already finds the catalog.
        System.setProperty("ralvalor.update.dir", dir.path)
    }

    @After
    fun unpublish() {
        System.clearProperty("ralvalor.update.dir")
    }

    /** Delivers [intent] as Android does to this singleTop activity. */
    private fun deliver(intent: Intent) {
        val launched = activity.intent
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, intent)
        run(300)
        activity.intent = launched // ActivityScenario knows its activity by this intent
    }

    @Test
    fun checkDownloadInstallAndItsResults() {
        publish(force = false)
        configure()
        launch()
        // Lets the app request package installs before the upgrade is started.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithContentDescription("客户端设置").performClick()
        click("检查更新")
        runUntil { ui.update.hasUpdate }
        compose.onNodeWithText("最新版本：1.0.77").assertExists()
        click("立即升级")
        val installer = app.packageManager.packageInstaller
        runUntil { installer.allSessions.isNotEmpty() }
        // The downloaded file matched the catalog's hash.
        assertTrue(ui.update.hashMatch)

        deliver(Intent(ApkInstaller.ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertEquals("升级完成", ui.toast)

        // The confirm intent an installer hands back. On PENDING_USER_ACTION the app must start
        // it.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller")
        deliver(Intent(ApkInstaller.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        deliver(Intent(ApkInstaller.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
        // The storage failure text carries the installer's message in brackets.
        assertEquals("存储空间不足，无法安装（no space）", ui.toast)
    }

    @Test
    fun forcedUpdateGatesTheConnect() {
        publish(force = true)
        configure(autoConnect = true)
        launch()
        compose.onNodeWithText("需要更新").assertExists()
        assertTrue(ui.forceUpdate)
        tap("一键连接组网") // the notice covers the button and takes the tap
        // The covered tap did nothing: nothing is connecting and no gate toast has appeared yet.
        assertFalse(ui.connecting || ui.toast.startsWith("连接前"))
        runUntil { ui.toast.startsWith("连接前") } // the start's auto-connect meets the gate
        // The gate sends the user to settings and leaves the tunnel down.
        assertEquals(RalvalorTab.Settings, ui.tab)
        assertFalse(ui.connected)
    }
}
