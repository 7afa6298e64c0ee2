package com.ralvalor.sdwan.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzTmpPaneSmokeTest {
    @get:Rule val rule = createComposeRule()

    @Test fun server() {
        val ui = RalvalorUi()
        ui.sn = "SN-123"
        ui.server = ServerUi(token = "NET_TOKEN_abcdefghijklmnopqrstuvwxyz", cidr = "10.8.0.0/24", derpState = "ERROR", derpError = "boom",
            assignedIp = "10.8.0.5", sn = "SN-123", version = "1.0.76", qosMbps = 50, stun = "1.2.3.4:5", nat = "Full Cone")
        val copies = mutableListOf<Pair<String, String>>()
        rule.setContent { ServerPane(ui) { v, l -> copies += v to l } }
        rule.onNodeWithText("50 Mbps").assertExists()
        rule.onNodeWithText("NET_TOKE...wxyz").assertExists()
        rule.onNodeWithText("boom").assertExists()
        rule.onNodeWithContentDescription("复制组网 IP").performClick()
        rule.onNodeWithContentDescription("复制设备编码").performClick()
        assertEquals(listOf("10.8.0.5" to "组网 IP", "SN-123" to "设备编码"), copies)
    }

    @Test fun cocreate() {
        val ui = RalvalorUi()
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        ui.coCreateImages = listOf(png, png)
        ui.coCreateItems = listOf(FeedbackItemUi("1", "问题反馈", "T1", "D1", "已回复", "谢谢", "2026-01-02", "2026-01-01"))
        val subs = mutableListOf<List<Any>>()
        val removed = mutableListOf<Int>()
        var refreshed = 0
        rule.setContent {
            CoCreatePane(ui = ui, items = ui.coCreateItems, onPickGallery = {}, onTakePhoto = {}, onPaste = {},
                onRemoveImage = { removed += it }, onSubmit = { c, t, d, l -> subs += listOf(c, t, d, l) }, onRefresh = { refreshed++ })
        }
        rule.onNodeWithText("问题反馈", useUnmergedTree = true).assertExists()
        rule.onAllNodesWithText("问题反馈")[0].performClick()
        rule.onNodeWithText("标题").performTextInput(" Hello ")
        rule.onNodeWithText("描述").performTextInput("Body")
        rule.onNodeWithText("附带运行日志").performClick()
        rule.onAllNodesWithContentDescription("移除图片")[1].performClick()
        rule.onNodeWithText("刷新").performClick()
        rule.onNodeWithText("提交反馈").performScrollTo().performClick()
        rule.onNodeWithText("谢谢").assertExists()
        rule.onNodeWithText("管理员回复 · 2026-01-02").assertExists()
        assertEquals(listOf(listOf<Any>("问题反馈", "Hello", "Body", true)), subs)
        assertEquals(listOf(1), removed)
        assertEquals(1, refreshed)
        ui.coCreateSubmitting = true
        rule.onNodeWithText("提交中…").assertExists()
        rule.onNode(hasText("提交中…") and hasClickAction()).assertIsNotEnabled()
    }
}
