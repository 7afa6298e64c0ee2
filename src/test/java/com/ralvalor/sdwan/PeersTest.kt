/*
 * Checks the peer screens against extra engines created in the same JVM that join the space of the
 * configured token. connectWith adds those nodes, launches the app, taps connect and waits until
 * the list holds every added node plus this device. The tests then cover search, paging, the
 * detail view with its traffic counter, remarks set by long press, copying a device code and the
 * network overview. Rows are found by their default name, android- followed by the first six
 * characters of the id.
 */
package com.ralvalor.sdwan

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvilio.Engine

class PeersTest : AppTest() {
    /** Another device of the same space, online. */
    private fun addNode(token: String, n: Int): String {
        val e = Engine()
        // Each extra node gets its own data folder under the cache dir, so its saved identity does
        // not clash with the app's or with another node's.
        e.init("", "", File(app.cacheDir, "node$n").path)
        e.setConfig("official", "", token, 0, false)
        e.auth()
        // auth, attachTun and maybeSendUp run in this order: register, bring the tunnel up, then
        // report it online. Each node gets its own fd, 1001, 1002 and so on.
        e.attachTun(1000L + n)
        e.maybeSendUp()
        // The sn in the node's config JSON is the id the peer list shows for it.
        return JSONObject(e.configJSON()).getString("sn")
    }

    private fun connectWith(nodes: Int): List<String> {
        val token = configure()
        val ids = (1..nodes).map { addNode(token, it) }
        launch()
        tap("一键连接组网")
        // nodes + 1 because the local device is listed too.
        runUntil { ui.connected && ui.peers.size == nodes + 1 }
        return ids
    }

    /**
     * For an id starting with abcdef this gives android-abcdef.
     */
    private fun name(id: String) = "android-" + id.take(6)

    @Test
    fun peersListSearchPagingAndDetail() {
        // Eleven added nodes plus this device make 12 rows on 2 pages, so a page holds between 6
        // and 11 rows.
        val ids = connectWith(11)
        assertTrue(ui.filtered().first().local)
        compose.onNodeWithText("组网节点 (12/12)").assertExists()
        compose.onNodeWithText("第 1 / 2 页").assertExists()
        compose.onNodeWithText("下一页").performClick()
        run(200)
        compose.onNodeWithText("第 2 / 2 页").assertExists()

        val b = ui.peers.first { it.id == ids[0] }
        // Searching by one node's virtual IP has to narrow the list to just that node, which the
        // 1/1 count shows.
        compose.onNode(hasSetTextAction()).performTextInput(b.assignedIp)
        run(200)
        compose.onNodeWithText("组网节点 (1/1)").assertExists()
        compose.onNodeWithText(name(b.id)).performClick()
        // Waits until the received counter shows a real byte count, meaning at least one keepalive
        // was counted; "0 B" would mean none yet.
        runUntil { ui.selected?.rx?.endsWith(" B") == true && ui.selected?.rx != "0 B" }
        compose.onNodeWithText("返回节点列表").assertExists()
        compose.onNodeWithText("在线").assertExists()
        // The added nodes never reported LAN info, and the expected tunnel kind for them is relay.
        compose.onNodeWithText("通道 中继").assertExists()
        // The expected text is built from ui.selected, so it matches whatever count the wait saw.
        // performScrollTo brings the row into view first.
        compose.onNodeWithText("接收  " + ui.selected!!.rx).performScrollTo().assertExists()
        compose.onNodeWithText("返回节点列表").performScrollTo().performClick()
        run(200)
        // Going back keeps the search, so the list still shows one match.
        compose.onNodeWithText("组网节点 (1/1)").assertExists()
    }

    @Test
    fun remarkIsSavedAndCleared() {
        val id = connectWith(1)[0]
        compose.onNodeWithText(name(id)).performTouchInput { longClick() }
        run(200)
        compose.onNodeWithText("原名 " + name(id)).assertExists()
        // onLast picks the remark editor's field, because the search field also accepts text.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("办公室")
        compose.onNodeWithText("保存").performClick()
        runUntil { ui.toast == "备注已保存" }
        // Both waits are needed. The toast comes from saving, while the remark reaches ui.peers
        // only with a later peers refresh.
        runUntil { ui.peers.any { it.remark == "办公室" } }
        // The row now shows the remark instead of the name, so it is tapped by that text.
        compose.onNodeWithText("办公室").performClick()
        run(200)
        compose.onNodeWithText("清除备注").performClick()
        runUntil { ui.toast == "已清除备注" }
        runUntil { ui.peers.none { it.remark == "办公室" } }
        run(200)
        compose.onNodeWithText("修改备注").assertDoesNotExist()
    }

    @Test
    fun copyPutsTheValueOnTheClipboard() {
        val id = connectWith(1)[0]
        compose.onNodeWithText(name(id)).performClick()
        run(200)
        compose.onNodeWithContentDescription("复制完整设备编码").performClick()
        assertEquals(id, clipboardText())
        assertEquals("已复制设备编码", ui.toast)
        // A blank value gives the nothing-to-copy toast instead of copying.
        activity.copyText(" ", "组网 IP")
        assertEquals("无可复制内容", ui.toast)
    }

    @Test
    fun networkOverviewShowsTheEnginesServerState() {
        connectWith(1)
        compose.onNodeWithContentDescription("全局网络概览").performClick()
        run(1500)
        compose.onNodeWithText("全局网络概览").assertExists()
        compose.onAllNodesWithText("中继").onFirst().assertExists()
        compose.onNodeWithText("5 Mbps").assertExists()
        // The overview shows this device's address in the space's 10.9.0. range.
        assertTrue(ui.server.assignedIp.startsWith("10.9.0."))
        compose.onNodeWithText(ui.server.assignedIp).assertExists()
        // The copy button is pressed by calling its OnClick semantics action directly, not by a
        // touch.
        compose.onNodeWithContentDescription("复制设备编码").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(ui.sn, clipboardText())
    }
}
