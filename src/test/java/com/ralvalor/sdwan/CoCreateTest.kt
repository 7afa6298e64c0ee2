package com.ralvalor.sdwan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CoCreateTest : AppTest() {
    /** Puts an image of [size] bytes on the clipboard and taps 粘贴图片. */
    private fun paste(size: Int) {
        val uri = Uri.parse("content://images.test/" + System.nanoTime())
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArray(size) { 7 }.inputStream())
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newRawUri("image", uri))
        click("粘贴图片")
    }

    private fun openCoCreate() {
        configure()
        launch()
        compose.onNodeWithText("共").performClick()
        run(300)
    }

    @Test
    fun feedbackIsSubmittedAndListed() {
        openCoCreate()
        click("提交反馈")
        assertEquals("请填写标题和描述", ui.toast)
        compose.onNodeWithText("标题").performTextInput("连接后断流")
        compose.onNodeWithText("描述").performTextInput("切换网络后无法访问对端")
        paste(1000)
        assertEquals(1, ui.coCreateImages.size)
        click("提交反馈")
        runUntil { ui.toast == "提交成功" }
        runUntil { ui.coCreateItems.isNotEmpty() }
        assertEquals(listOf("功能建议", "连接后断流"), ui.coCreateItems[0].let { listOf(it.category, it.title) })
        assertEquals(0, ui.coCreateImages.size)
        compose.onNodeWithText("连接后断流").assertExists()
    }

    @Test
    fun imagesAreLimitedInCountAndSize() {
        openCoCreate()
        paste(0)
        assertEquals("图片过大或为空", ui.toast)
        paste(1_500_001)
        assertEquals("图片过大或为空", ui.toast)
        repeat(3) { paste(1_500_000) }
        assertEquals(3, ui.coCreateImages.size)
        paste(10)
        assertEquals("最多 3 张图片", ui.toast)
        assertEquals(3, ui.coCreateImages.size)
    }
}
