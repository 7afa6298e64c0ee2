package com.ralvalor.sdwan

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import zenvilio.Engine

/**
 * Runs the app as Android would: MainActivity from its start, the service it starts, and the
 * engine and controller stand-ins of stubs/.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    val ui get() = activity.ui
    val engine: Engine get() = RalvalorCore.engine
    var service: ServiceController<RalvalorSdwanService>? = null

    @Before
    fun freshEngine() {
        // Each test runs on a new data folder, so it gets a new engine of its own.
        RalvalorCore::class.java.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null) // the user has given VPN consent
    }

    @After
    fun closeApp() {
        // An activity left open keeps its Compose root, which later tests would wait on.
        if (::scenario.isInitialized) scenario.close()
        service?.destroy()
    }

    /** Saves working settings with a free-space token from the controller before the app starts. */
    fun configure(autoConnect: Boolean = false): String {
        RalvalorCore.init(app)
        val token = engine.applyFreeSpace()
        engine.setConfig("official", "", token, 0, autoConnect)
        return token
    }

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        run(300)
        return activity
    }

    /** Runs the app for [ms] of app time: its main looper, its worker threads and the services it starts. */
    fun run(ms: Long = 1500) {
        var left = ms
        while (left > 0) {
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            settle()
            left -= 100
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                startService(intent)
            }
        }
    }

    /** The connect button's spinner never settles: while it shows, the test drives Compose's clock. */
    private fun settle() {
        val busy = ::activity.isInitialized && (ui.connecting || JSONObject(engine.statusJSON()).optBoolean("connecting"))
        compose.mainClock.autoAdvance = !busy
        if (busy) compose.mainClock.advanceTimeBy(100) else compose.waitForIdle()
    }

    fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Taps a control that may start the spinner. */
    fun tap(description: String) {
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription(description).performClick()
        run(200)
    }

    /** Delivers a start intent to the one running service instance, as Android does. */
    private fun startService(intent: Intent) {
        val running = service
        if (running == null || shadowOf(running.get()).isStoppedBySelf) {
            service = Robolectric.buildService(RalvalorSdwanService::class.java, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, 2)
        }
    }

    fun clipboardText(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** Runs until [done] holds, for at most [ms] of app time. */
    fun runUntil(ms: Long = 10_000, done: () -> Boolean) {
        var left = ms
        while (!done() && left > 0) {
            run(200)
            left -= 200
        }
        check(done()) { "condition not reached; toast=" + ui.toast + " error=" + ui.error }
    }
}
