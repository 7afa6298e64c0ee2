/*
 * Builds the whole app screen from one shared RalvalorUi state object and a set of action
 * callbacks. A title bar sits on top of a 56 dp side rail, and the content pane beside the rail is
 * chosen by ui.tab. Rail taps set ui.tab first and then call the matching load callback. Over that
 * layout, the same root Box draws up to four overlays in this order: toast, update progress,
 * force-update notice and join-code QR dialog, so each later one paints above the earlier ones.
 * The public composables at the end give cards, pills, status dots, labels and scrolling columns
 * one shared look.
 */
package com.ralvalor.sdwan.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.sdwan.BuildConfig
import com.ralvalor.sdwan.R
import kotlinx.coroutines.delay

/** 侧栏 LOGO 圆角裁切。 */
private val LOGO_SHAPE = RoundedCornerShape(8.dp)

/** 短 toast 的显示时长。 */
private const val TOAST_FADE_MS = 2800L

/** 长 toast（超过 40 字符）的显示时长。 */
private const val TOAST_FADE_LONG_MS = 6500L

@Composable
fun RalvalorApp(
  ui: RalvalorUi,
  onToggleConnect: () -> Unit,
  onSaveSettings: () -> Unit,
  onScanQr: () -> Unit,
  onCopy: (value: String, label: String) -> Unit,
  onSaveRemark: () -> Unit,
  onCheckUpdate: () -> Unit,
  onApplyUpdate: () -> Unit,
  onApplyFree: () -> Unit,
  onBuyToken: () -> Unit,
  onSelfHosted: () -> Unit,
  onGenerateJoinQr: () -> Unit,
  onSaveJoinQr: () -> Unit,
  onCoCreatePickGallery: () -> Unit,
  onCoCreateTakePhoto: () -> Unit,
  onCoCreatePaste: () -> Unit,
  onCoCreateRemoveImage: (Int) -> Unit,
  onCoCreateSubmit: (
    category: String,
    title: String,
    description: String,
    includeLogs: Boolean,
  ) -> Unit,
  onCoCreateRefresh: () -> Unit,
  onLoadConfig: () -> Unit,
  onRefreshPeers: () -> Unit,
) {
  // toast 自动消退：短消息 2.8 秒，超过 40 字符的 6.5 秒。
  LaunchedEffect(ui.toast) {
    // The effect is keyed on the toast text, so a new message cancels the running delay and starts
    // a fresh one. Setting the same text again leaves the key unchanged and does not extend the
    // timer. Clearing the toast below restarts the effect with a blank key, and this check then
    // ends it at once.
    if (ui.toast.isNotBlank()) {
      // The length is counted in String chars, so a 40-char message gets 2800 ms and a 41-char one
      // gets 6500 ms.
      val delayMs =
        if (ui.toast.length > 40) TOAST_FADE_LONG_MS else TOAST_FADE_MS
      delay(delayMs)
      // The toast is cleared only after the full delay; if the text changes first, this coroutine
      // is cancelled inside delay and this line never runs for the old message.
      ui.toast = ""
    }
  }

  RalvalorTheme {
    // The background is applied before the inset paddings, so the status bar, navigation bar and
    // keyboard areas are also painted darkest. Only the content is pushed inward.
    Box(
      Modifier
        .fillMaxSize()
        .background(RalvalorColors.darkest)
        .statusBarsPadding()
        .navigationBarsPadding()
        .imePadding(),
    ) {
      // The title bar keeps its fixed 40 dp height, and the rail-plus-pane row below it takes the
      // rest through weight(1f).
      Column(Modifier.fillMaxSize()) {
        TitleBar()
        Row(Modifier.weight(1f).fillMaxWidth()) {
          // Each tab callback switches ui.tab before it calls the loader, so the new pane shows at
          // once and fills in when the load lands. The Server tab triggers no load.
          SideRail(
            ui = ui,
            onPeers = {
              ui.tab = RalvalorTab.Peers
              onRefreshPeers()
            },
            onServer = { ui.tab = RalvalorTab.Server },
            onSettings = {
              ui.tab = RalvalorTab.Settings
              onLoadConfig()
            },
            onCoCreate = {
              ui.tab = RalvalorTab.CoCreate
              onCoCreateRefresh()
            },
            onToggle = onToggleConnect,
          )
          // weight(1f) gives the pane all the width left after the 56 dp rail.
          Box(Modifier.weight(1f).fillMaxHeight().background(RalvalorColors.darkest)) {
            when (ui.tab) {
              RalvalorTab.Peers -> PeerPane(ui, onCopy, onSaveRemark)
              RalvalorTab.Server -> ServerPane(ui, onCopy)
              // The SN icon copies this device's code, read from ui at click time.
              RalvalorTab.Settings -> SettingsPane(
                ui = ui,
                onSave = onSaveSettings,
                onScan = onScanQr,
                onCopySn = CopySnAction(onCopy, ui),
                onCheckUpdate = onCheckUpdate,
                onApplyUpdate = onApplyUpdate,
                onApplyFree = onApplyFree,
                onBuyToken = onBuyToken,
                onSelfHosted = onSelfHosted,
                onGenerateJoinQr = onGenerateJoinQr,
              )
              RalvalorTab.CoCreate ->
                CoCreatePane(
                  ui = ui,
                  items = ui.coCreateItems,
                  onPickGallery = onCoCreatePickGallery,
                  onTakePhoto = onCoCreateTakePhoto,
                  onPaste = onCoCreatePaste,
                  onRemoveImage = onCoCreateRemoveImage,
                  onSubmit = onCoCreateSubmit,
                  onRefresh = onCoCreateRefresh,
                )
            }
          }
        }
      }
      // The 72 dp start padding is the 56 dp rail plus a 16 dp margin, which matches the 16 dp end
      // padding.
      if (ui.toast.isNotBlank()) {
        // 左侧留出窄栏宽度，不覆盖侧栏。
        ToastBanner(
          ui.toast,
          ui.toastOk,
          Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 72.dp, end = 16.dp, bottom = 16.dp),
        )
      }
      // This is drawn after the toast, so while ui.update.show is true the full-screen dim covers
      // any toast.
      if (ui.update.show) UpdateBanner(ui.update, onApplyUpdate)
      // This overlay has no close control, so it stays until forceUpdate clears, and it takes the
      // taps meant for the controls under it. When the error is blank, the fixed notice is shown
      // instead.
      if (ui.forceUpdate) ForceBanner(ui.error.ifBlank { "需要更新后才能继续使用，请联系管理员。" })

      // 入网码二维码弹窗。
      if (ui.joinQrShow) {
        // As the last child of the root Box, the dialog paints above every other overlay, the
        // force-update notice included. Tapping the dim area or the close button only clears
        // ui.joinQrShow.
        JoinQrDialog(
          ui = ui,
          onCopy = CopyJoinQrAction(onCopy, ui),
          onSave = onSaveJoinQr,
          onClose = { ui.joinQrShow = false },
        )
      }
    }
  }
}

/**
 * 入网码二维码弹窗：标题、二维码图片，以及复制 / 保存 / 关闭三个按钮。
 * 点击半透明遮罩即关闭。
 */
@Composable
private fun JoinQrDialog(
  ui: RalvalorUi,
  onCopy: () -> Unit,
  onSave: () -> Unit,
  onClose: () -> Unit,
) {
  // PNG base64 只在内容变化时解码一次。
  val bitmap = remember(ui.joinQrPngB64) {
    // Decoding errors fall back to null. Bad base64 makes Base64.decode throw, and BitmapFactory
    // returns null for bytes that are not an image. Both cases show the failure text instead of
    // the picture.
    try {
      val bytes = Base64.decode(ui.joinQrPngB64, Base64.DEFAULT)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (_: Exception) { null }
  }
  // The 72% black scrim fills the screen, and its clickable turns any tap on it into onClose.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black.copy(alpha = 0.72f))
      .clickable(onClick = onClose),
    contentAlignment = Alignment.Center,
  ) {
    // The card takes 88% of the screen width. The clip comes before background and border so that
    // all three share the 16 dp rounded outline.
    Column(
      modifier = Modifier
        .fillMaxWidth(0.88f)
        .clip(RoundedCornerShape(16.dp))
        .background(RalvalorColors.darker)
        .border(1.dp, RalvalorColors.primary.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
        .clickable(enabled = false) {}
        .padding(20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("入网码二维码", color = RalvalorColors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(6.dp))
      Text("其他端扫码即可填入", color = RalvalorColors.hint, fontSize = 12.sp)
      Spacer(Modifier.height(14.dp))
      // 二维码加白底留边，深色主题下也能扫。
      if (bitmap != null) {
        // padding comes after background, so white fills the full 240 dp square and the code image
        // is drawn 8 dp inside it. That leaves a white margin around the code.
        Image(
          bitmap = bitmap,
          contentDescription = "入网码",
          modifier = Modifier
            .size(240.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(8.dp),
        )
      } else {
        Text("二维码加载失败", color = RalvalorColors.danger, fontSize = 13.sp)
      }
      Spacer(Modifier.height(16.dp))
      // The copy button is the only filled button here, which sets it apart from the outlined save
      // and close buttons below.
      Button(
        onClick = onCopy,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = RalvalorColors.primary,
          contentColor = RalvalorColors.darkest,
        ),
      ) { Text("复制字符串") }
      Spacer(Modifier.height(8.dp))
      OutlinedButton(
        onClick = onSave,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = RalvalorColors.primary),
      ) { Text("保存图片到相册") }
      Spacer(Modifier.height(8.dp))
      OutlinedButton(
        onClick = onClose,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = RalvalorColors.muted),
      ) { Text("关闭") }
    }
  }
}

@Composable
private fun TitleBar() {
  // The fixed 40 dp height is what the weighted row in RalvalorApp subtracts from the screen.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(40.dp)
      .background(RalvalorColors.darkest)
      .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Image(
      painter = painterResource(R.drawable.logo),
      contentDescription = null,
      modifier = Modifier.size(22.dp).clip(RoundedCornerShape(4.dp)),
      contentScale = ContentScale.Fit,
    )
    Spacer(Modifier.width(8.dp))
    Text(
      "私域组网 - 安卓客户端",
      color = RalvalorColors.muted,
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
    )
    // The version label and its spacer are skipped together when VERSION_NAME is blank, so no
    // stray 8 dp gap is left.
    if (BuildConfig.VERSION_NAME.isNotBlank()) {
      Spacer(Modifier.width(8.dp))
      Text(
        BuildConfig.VERSION_NAME,
        color = RalvalorColors.muted,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
      )
    }
  }
}

@Composable
private fun SideRail(
  ui: RalvalorUi,
  onPeers: () -> Unit,
  onServer: () -> Unit,
  onSettings: () -> Unit,
  onCoCreate: () -> Unit,
  onToggle: () -> Unit,
) {
  // The rail is 56 dp wide, which the toast's 72 dp start padding relies on, and it fills the
  // height of the row.
  Column(
    Modifier
      .width(56.dp)
      .fillMaxHeight()
      .background(RalvalorColors.darker)
      .padding(top = 16.dp, bottom = 28.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // LOGO 圆角裁切。
    Image(
      painter = painterResource(R.drawable.logo),
      contentDescription = "私域组网",
      modifier = Modifier.size(40.dp).clip(LOGO_SHAPE),
      contentScale = ContentScale.Fit,
    )
    Spacer(Modifier.height(28.dp))
    RailBtn(Icons.Filled.Dns, "节点管理", ui.tab == RalvalorTab.Peers, onPeers)
    Spacer(Modifier.height(12.dp))
    RailBtn(Icons.Filled.Shield, "全局网络概览", ui.tab == RalvalorTab.Server, onServer)

    // The weighted spacer pushes the connect status, connect button, co-create button and settings
    // button to the bottom of the rail. Peers and Server stay at the top.
    Spacer(Modifier.weight(1f))

    if (ui.connected) {
      // Under the connect button, the server's mode text appears only while connected, with a
      // fixed label when mode is blank. At 8 sp it fits two lines in the narrow rail before it is
      // cut with an ellipsis.
      val modeText = ui.server.mode.ifBlank { "已连接" }
      Text(
        text = modeText,
        fontSize = 8.sp,
        color = RalvalorColors.success,
        modifier = Modifier.padding(horizontal = 4.dp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      Spacer(Modifier.height(6.dp))
    }
    ConnectBtn(ui, onToggle)
    Spacer(Modifier.height(8.dp))
    // The co-create entry is built inline rather than with RailBtn because it shows a text glyph
    // in a ring instead of a vector icon. It also has no left indicator bar, but it uses the same
    // 48 dp height and selected tint.
    Box(
      modifier =
        Modifier
          .fillMaxWidth()
          .height(48.dp)
          .clickable(onClick = onCoCreate)
          .background(if (ui.tab == RalvalorTab.CoCreate) RalvalorColors.surface.copy(alpha = 0.35f) else Color.Transparent),
      contentAlignment = Alignment.Center,
    ) {
      Box(
        modifier =
          Modifier
            .size(30.dp)
            .border(
              2.dp,
              if (ui.tab == RalvalorTab.CoCreate) RalvalorColors.primary else RalvalorColors.hint,
              CircleShape,
            ),
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = "共",
          color = if (ui.tab == RalvalorTab.CoCreate) RalvalorColors.primary else RalvalorColors.hint,
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
    Spacer(Modifier.height(4.dp))
    RailBtn(Icons.Filled.Settings, "客户端设置", ui.tab == RalvalorTab.Settings, onSettings)
  }
}

@Composable
private fun RailBtn(icon: ImageVector, title: String, active: Boolean, onClick: () -> Unit) {
  // This one color drives the icon tint. The background and indicator bar use their own active
  // checks.
  val c = if (active) RalvalorColors.primary else RalvalorColors.hint
  // Every rail button has a 48 dp tap target over the full rail width, and the selected one gets a
  // 35% surface tint.
  Box(
    Modifier.fillMaxWidth().height(48.dp).clickable(onClick = onClick)
      .background(if (active) RalvalorColors.surface.copy(alpha = 0.35f) else Color.Transparent),
    contentAlignment = Alignment.Center,
  ) {
    // 选中时左侧的指示条。
    Box(
      Modifier.fillMaxHeight().width(2.dp).align(Alignment.CenterStart)
        .background(if (active) RalvalorColors.primary else Color.Transparent),
    )
    Icon(icon, contentDescription = title, modifier = Modifier.size(22.dp), tint = c)
  }
}

@Composable
private fun ConnectBtn(ui: RalvalorUi, onToggle: () -> Unit) {
  // connecting is checked before connected, so a connecting state shows the dimmed primary color
  // even if connected is also true.
  val c =
    when {
      ui.connecting -> RalvalorColors.primary.copy(alpha = 0.6f)
      ui.connected -> RalvalorColors.success
      else -> RalvalorColors.hint
    }
  // The tap is disabled while connecting, so onToggle cannot fire again until that state ends.
  // During that time a spinner replaces the link icon.
  Box(
    Modifier.fillMaxWidth().height(56.dp).clickable(enabled = !ui.connecting, onClick = onToggle)
      .background(if (ui.connected) RalvalorColors.success.copy(alpha = 0.1f) else Color.Transparent),
    contentAlignment = Alignment.Center,
  ) {
    if (ui.connecting) {
      CircularProgressIndicator(modifier = Modifier.size(20.dp), color = RalvalorColors.primary, strokeWidth = 2.dp)
    } else {
      // The icon and its content description both follow ui.connected, so the spoken label names
      // the action a tap will take.
      Icon(
        if (ui.connected) Icons.Filled.Link else Icons.Filled.LinkOff,
        contentDescription = if (ui.connected) "断开组网连接" else "一键连接组网",
        modifier = Modifier.size(22.dp),
        tint = c,
      )
    }
  }
}

@Composable
private fun ToastBanner(msg: String, ok: Boolean, modifier: Modifier = Modifier) {
  // 底部提示条。成功用淡绿 / 失败用淡红，避免全色铺满。
  val bg = if (ok) RalvalorColors.success.copy(alpha = 0.2f) else RalvalorColors.danger.copy(alpha = 0.2f)
  // The text color is the full-strength status color, and the border reuses it at 30% alpha.
  val fg = if (ok) RalvalorColors.success else RalvalorColors.danger
  Box(
    modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(bg)
      .border(1.dp, fg.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
      .padding(12.dp),
  ) {
    Text(msg, color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
  }
}

@Composable
private fun UpdateBanner(u: UpdateUi, onRetry: () -> Unit) {
  // This overlay dims the whole screen at 80% black. It has no close control, so it goes away only
  // when ui.update.show turns false.
  Box(
    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      Modifier
        .padding(24.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(RalvalorColors.darker)
        .border(1.dp, RalvalorColors.primary.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
        .padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("正在自动升级", color = RalvalorColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
      if (u.version.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        // The target version line and its spacer appear only when a version string is present.
        Text("目标版本 ${u.version}", color = RalvalorColors.muted, fontSize = 13.sp)
      }
      Spacer(Modifier.height(12.dp))
      Text(u.message.ifBlank { "请稍候…" }, color = RalvalorColors.muted, fontSize = 14.sp)
      Spacer(Modifier.height(16.dp))
      Box(
        Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp)).background(RalvalorColors.surface),
      ) {
        // The bar width is percent/100 clamped to 0..1. For example, 45.5 gives 0.455 of the
        // track, 150 fills it, and a negative value leaves it empty.
        Box(
          Modifier.fillMaxWidth((u.percent / 100.0).toFloat().coerceIn(0f, 1f)).height(10.dp)
            .background(RalvalorColors.primary),
        )
      }
      Spacer(Modifier.height(8.dp))
      // toInt truncates, so 99.9 is shown as 99%.
      Text("${u.percent.toInt()}%", color = RalvalorColors.hint, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
      if (u.force) {
        Spacer(Modifier.height(8.dp))
        Text("需要更新，安装后会自动重连。", color = RalvalorColors.danger, fontSize = 11.sp)
      }
      // The retry button appears only when phase is exactly "error", and it calls the same
      // onApplyUpdate action passed in at the call site.
      if (u.phase == "error") {
        Spacer(Modifier.height(16.dp))
        Button(
          onClick = onRetry,
          colors = ButtonDefaults.buttonColors(containerColor = RalvalorColors.primary),
        ) { Text("重试升级") }
      }
    }
  }
}

@Composable
private fun ForceBanner(msg: String) {
  // The notice reuses the update banner's 80% dim and card layout but has a thicker 2 dp
  // danger-colored border. msg comes from ui.error or the fixed fallback text chosen at the call
  // site.
  Box(
    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.8f)).clickable(enabled = false) {},
    contentAlignment = Alignment.Center,
  ) {
    Column(
      Modifier
        .padding(24.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(RalvalorColors.darker)
        .border(2.dp, RalvalorColors.danger.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
        .padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("需要更新", color = RalvalorColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(12.dp))
      Text(msg, color = RalvalorColors.muted, fontSize = 14.sp)
    }
  }
}

// ── Shared composables ──

@Composable
fun RalvalorCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // The clip comes first so the background and the fixed grey border follow the 12 dp rounded
  // corners. Because content goes into a Column, several children stack vertically and align to
  // the start.
  Column(
    modifier = modifier
      .clip(RoundedCornerShape(12.dp))
      .background(RalvalorColors.dark)
      .border(1.dp, Color(0xFF2A2B3C), RoundedCornerShape(12.dp))
      .padding(16.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    content()
  }
}

@Composable
fun StatusPill(text: String, color: Color) {
  // The pill tints its background with the same color as its text at 20% alpha, so one argument
  // sets both.
  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(4.dp))
      .background(color.copy(alpha = 0.2f))
      .padding(horizontal = 8.dp, vertical = 2.dp),
  ) {
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }
}

@Composable
fun OnlineDot(online: Boolean, probing: Boolean) {
  // probing wins over online, so a dot that is being probed is grey whatever its last result.
  // Otherwise online picks green and offline picks red.
  val c = when {
    probing -> RalvalorColors.hint
    online -> RalvalorColors.success
    else -> RalvalorColors.danger
  }
  // The 2 dp border on a 10 dp dot leaves a 6 dp colored center. The border uses the card
  // background color, so it reads as a gap around the dot.
  Box(
    modifier = Modifier
      .size(10.dp)
      .clip(CircleShape)
      .background(c)
      .border(2.dp, RalvalorColors.dark, CircleShape),
  )
}

@Composable
fun SectionLabel(text: String, color: Color = RalvalorColors.muted) {
  Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun ScrollColumn(content: @Composable () -> Unit) {
  // verticalScroll comes before padding, so the 16 dp inset scrolls along with the content.
  // Children are spaced 12 dp apart, which means callers need no spacers between sections.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    content()
  }
}
