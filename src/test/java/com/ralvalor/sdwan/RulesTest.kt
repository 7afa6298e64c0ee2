/*
 * Unit-tests the rules that RalvalorUi, the peer text helpers and ApkInstaller apply, without
 * launching the app. It covers when settings count as ready, when a token counts as free or
 * invalid, the order and search of the peer list, and how a snapshot merges into the ui state. It
 * also checks the texts for handshake age, shortened codes and install failures. Each test builds
 * a fresh RalvalorUi and feeds it strings or JSON directly.
 */
package com.ralvalor.sdwan

import android.content.pm.PackageInstaller
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralvalor.sdwan.ui.PeerUi
import com.ralvalor.sdwan.ui.RalvalorUi
import com.ralvalor.sdwan.ui.handshakeAgeText
import com.ralvalor.sdwan.ui.shortCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * 17 characters and starts with NET_TOKEN_, so it passes where the 15-character token below
     * fails.
     */
    private val token = "NET_TOKEN_0123456"

    @Test
    fun configReadyFreeTokenAndInvalidToken() {
        val ui = RalvalorUi()
        ui.token = "NET_TOKEN_01234"
        assertFalse(ui.configReady()) // 15 characters
        // The surrounding spaces are trimmed before the check.
        ui.token = " $token "
        assertTrue(ui.configReady())
        // Custom mode also needs a controller address, which is still empty here.
        ui.apiMode = "custom"
        assertFalse(ui.configReady())
        ui.serverUrl = "https://ctl.test"
        assertTrue(ui.configReady())

        ui.freeTokenSaved = token
        assertFalse(ui.isFreeToken()) // custom never counts as free
        ui.apiMode = "official"
        assertTrue(ui.isFreeToken())
        // With both blank, an empty token must not count as matching the empty saved free token.
        ui.token = ""
        ui.freeTokenSaved = ""
        assertFalse(ui.isFreeToken())

        // Each of these texts, also when it is only part of the error as in the second one, marks
        // the token as invalid.
        for (e in listOf("token无效或者过期", "x 无效的组网空间 Token", "缺少组网空间 Token")) {
            ui.error = e
            assertTrue(ui.tokenInvalid())
        }
        ui.error = "连接失败"
        assertFalse(ui.tokenInvalid())
    }

    /**
     * Builds one peer row in the JSON shape applySnapshot reads. The id also sets the name n-<id>
     * and the IP 10.9.0.<id>.
     */
    private fun peer(id: String, online: Boolean, local: Boolean = false, remark: String = "", rx: String = "0 B") =
        """{"id":"$id","name":"n-$id","assigned_ip":"10.9.0.$id","is_online":$online,"isLocal":$local,"remark":"$remark","rx":"$rx"}"""

    @Test
    fun filteredOrderAndSearch() {
        val ui = RalvalorUi()
        ui.applySnapshot("{}", "[" + listOf(peer("5", false), peer("4", true, remark = "b"), peer("3", true), peer("2", false, local = true)).joinToString(",") + "]", "{}", "{}")
        // The local node 2 comes first, then the online peers 4 and 3, then the offline 5.
        assertEquals(listOf("2", "4", "3", "5"), ui.filtered().map { it.id })
        // Search ignores case: N-5 finds the name n-5.
        ui.search = "N-5"
        assertEquals(listOf("5"), ui.filtered().map { it.id })
        // Search also matches the virtual IP.
        ui.search = "10.9.0.4"
        assertEquals(listOf("4"), ui.filtered().map { it.id })
    }

    @Test
    fun snapshotMergesCountersAndKeepsPartialStatus() {
        val ui = RalvalorUi()
        // connecting is sent as true together with connected.
        ui.applySnapshot("""{"connected":true,"connecting":true,"auto_connect":false,"sn":"S1"}""", "[" + peer("1", true) + "]", "{}", "{}")
        assertFalse(ui.connecting) // never connecting while connected
        // Kept so the next snapshot can show that an unchanged peer keeps its existing objects.
        val before: List<PeerUi> = ui.peers
        ui.applySnapshot("""{"error":"e"}""", "[" + peer("1", true, rx = "9 B") + "]", "{}", "{}")
        assertEquals("9 B", ui.peers[0].rx) // same members: counters merged
        assertSame(before[0].name, ui.peers[0].name)
        assertFalse(ui.connected) // absent fields reset ...
        assertFalse(ui.autoConnect) // ... but these keep their values
        assertEquals("S1", ui.sn)
        ui.applySnapshot("{}", "[" + peer("1", true, remark = "r") + "]", "{}", "{}")
        assertEquals("r", ui.peers[0].remark) // a member change replaces the list
        // An empty peers string counts as nothing fetched.
        ui.applySnapshot("{}", "", "{}", "{}")
        assertEquals(1, ui.peers.size) // no peers fetched: the list stays
    }

    @Test
    fun handshakeAgeAndShortCodeEdges() {
        // Handshake times are Unix seconds.
        val now = System.currentTimeMillis() / 1000
        assertEquals("未知", handshakeAgeText(0, ""))
        assertEquals("x", handshakeAgeText(0, "x"))
        // A time 30 s in the future still shows as just now.
        assertEquals("刚刚", handshakeAgeText(now + 30))
        assertEquals("59秒前", handshakeAgeText(now - 59))
        // 125 s shows as 2 minutes.
        assertEquals("2分钟前", handshakeAgeText(now - 125))
        assertEquals("1小时前", handshakeAgeText(now - 3600))
        // Twenty characters stay whole. The 21-character code keeps its first 8 and last 4
        // characters around three dots.
        assertEquals("a".repeat(20), shortCode("a".repeat(20)))
        assertEquals("abcdefgh...1234", shortCode("abcdefgh" + "x".repeat(9) + "1234"))
    }

    @Test
    fun installFailureTexts() {
        assertEquals("安装已取消", ApkInstaller.explainFailure(PackageInstaller.STATUS_FAILURE_ABORTED, null, 0))
        assertEquals("升级包无效或已损坏（bad，代码 -2）", ApkInstaller.explainFailure(PackageInstaller.STATUS_FAILURE_INVALID, "bad", -2))
        // A blank message is left out, so only the code remains.
        assertEquals("安装失败（代码 -110）", ApkInstaller.explainFailure(PackageInstaller.STATUS_FAILURE, " ", -110))
    }
}
