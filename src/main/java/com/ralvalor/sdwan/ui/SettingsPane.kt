/*
 * Draws the client settings screen as one scrolling column of cards: scan-to-join, the
 * access-service choice, the network-space token, the local device note name, optional advanced
 * fields, a save button, the upgrade block and the device code row. Each displayed value is read
 * from the RalvalorUi passed in, and field edits go back through its change callbacks. The pane
 * keeps no copy of the settings; its only own state is whether the service dropdown is open.
 * Saving, scanning, copying and updating are forwarded to the lambdas the caller supplies. The
 * private helpers at the end render the radio rows, the divider and the small section headings.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Apart from apiMenu, recomposing with a new RalvalorUi redraws every field from it, and nothing
 * here writes settings except through ui's callbacks and the passed lambdas.
 */
@Composable
fun SettingsPane(
    ui: RalvalorUi,
    onSave: () -> Unit,
    onScan: () -> Unit,
    onCopySn: () -> Unit,
    onCheckUpdate: () -> Unit,
    onApplyUpdate: () -> Unit,
    onApplyFree: () -> Unit,
    onBuyToken: () -> Unit,
    onSelfHosted: () -> Unit,
    onGenerateJoinQr: () -> Unit,
) {
    // Built once per composition and shared by the token, note-name and MTU fields and by the
    // token row, so they all keep the same focused and unfocused palette.
    val outlinedColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = RalvalorColors.text,
        unfocusedTextColor = RalvalorColors.text,
        focusedContainerColor = RalvalorColors.darker,
        unfocusedContainerColor = RalvalorColors.darker,
        cursorColor = RalvalorColors.primary,
        focusedBorderColor = RalvalorColors.primary,
        unfocusedBorderColor = RalvalorColors.hint,
        focusedLabelColor = RalvalorColors.primary,
        unfocusedLabelColor = RalvalorColors.muted,
    )
    // Only the exact mode string "custom" counts as not official; any other value, blank included,
    // marks the built-in row. For example, "custom" gives false, so the custom row shows as
    // selected.
    val isOfficial = ui.apiMode != "custom"
    // Held only in this composition, so the dropdown's open state is lost when the pane leaves
    // composition; it is not part of RalvalorUi.
    var apiMenu by remember { mutableStateOf(false) }

    ScrollColumn {
        Text("客户端常规设置", color = RalvalorColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("选择接入服务并填写组网凭证。", color = RalvalorColors.hint, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))

        SectionLabel("扫码入网")
        RalvalorCard(Modifier.fillMaxWidth()) {
            Text("扫码自动配置", color = RalvalorColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "扫码自动配置入网——填 Token + 填子网（CIDR）一键到位，无需手输。",
                color = RalvalorColors.muted, fontSize = 11.sp,
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onScan,
                colors = ButtonDefaults.buttonColors(containerColor = RalvalorColors.primary, contentColor = RalvalorColors.darkest),
                shape = RoundedCornerShape(6.dp),
            ) { Text("扫码配置入网") }
        }

        Spacer(Modifier.height(14.dp))
        SectionLabel("接入服务")
        RalvalorCard(Modifier.fillMaxWidth()) {
            Text("接入服务", color = RalvalorColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("内置官方工具中转服务为您提供默认接入", color = RalvalorColors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(8.dp))
            ChoiceRow(selected = isOfficial, label = "内置官方接入", sub = ui.officialBase.replace("https://", "")) {
                ui.onApiModeChange(DEFAULT_API_MODE)
            }
            Spacer(Modifier.height(6.dp))
            // The trailing lambda opens the dropdown below, where the mode is picked; onPickCustom
            // opens the self-hosted guide.
            ChoiceRow(selected = !isOfficial, label = "单独指定", sub = "", onPickCustom = onSelfHosted) {
                // Runs before onPickCustom, so one click both opens the dropdown and calls
                // onSelfHosted; the mode itself changes only when a menu item is picked.
                apiMenu = true
            }
            MenuDivider()
            // Dismissing the menu just closes it without changing the mode.
            DropdownMenu(expanded = apiMenu, onDismissRequest = { apiMenu = false }) {
                // Each option is a (value, label) pair; picking one passes the value to
                // onApiModeChange and then closes the menu.
                AppState.API_MODE_OPTIONS.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(label, color = RalvalorColors.text) },
                        onClick = { ui.onApiModeChange(value); apiMenu = false },
                    )
                }
                // Closes the menu first, then hands off to onSelfHosted without changing the API
                // mode here.
                DropdownMenuItem(
                    text = { Text("填写地址…", color = RalvalorColors.text) },
                    onClick = { apiMenu = false; onSelfHosted() },
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        SectionLabel("组网空间 Token")
        RalvalorCard(Modifier.fillMaxWidth()) {
            // TokenManageRow returns a composable lambda, which the trailing () invokes in place
            // inside this card.
            TokenManageRow(onGenerateJoinQr, ui, isOfficial, onBuyToken, onApplyFree, outlinedColors)()
            Spacer(Modifier.height(10.dp))
            // PasswordVisualTransformation masks only what is drawn; ui.token still holds, and
            // receives on each edit, the full unmasked text.
            OutlinedTextField(
                value = ui.token, onValueChange = ui.onTokenChange,
                label = { Text("Token") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(), colors = outlinedColors,
            )
        }

        Spacer(Modifier.height(14.dp))
        RalvalorCard(Modifier.fillMaxWidth()) {
            Text("当前空间备注名", color = RalvalorColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                "这是本机在此组网空间的备注名称，它不会同步给设备列表里的其他节点。",
                color = RalvalorColors.muted, fontSize = 11.sp,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = ui.hostname, onValueChange = ui.onHostnameChange,
                label = { Text("设备备注名称") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), colors = outlinedColors,
            )
        }

        Spacer(Modifier.height(14.dp))
        // The label flips with ui.showAdv; the click handler is whatever
        // SettingsPaneShowAdvToggle(ui) returns, evaluated again on each recomposition.
        Text(
            if (ui.showAdv) "收起高级设置" else "高级设置",
            color = RalvalorColors.primary, fontSize = 13.sp,
            modifier = Modifier.clickable(onClick = SettingsPaneShowAdvToggle(ui)),
        )
        // When showAdv is false, the MTU field and the switch are left out of composition entirely
        // rather than drawn hidden.
        if (ui.showAdv) {
            RalvalorCard(Modifier.fillMaxWidth()) {
                // MTU edits go through the handler returned by SettingsPaneMtuFilter(ui) rather
                // than a plain setter, so what reaches ui.mtu is decided there.
                OutlinedTextField(
                    value = ui.mtu, onValueChange = SettingsPaneMtuFilter(ui),
                    label = { Text("MTU") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), colors = outlinedColors,
                )
                // weight(1f) lets the label take the remaining width, so the switch stays at the
                // right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("启动时自动连接", color = RalvalorColors.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Switch(checked = ui.autoConnect, onCheckedChange = SettingsPaneAutoConnect(ui))
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onSave,
            colors = ButtonDefaults.buttonColors(containerColor = RalvalorColors.primary, contentColor = RalvalorColors.darkest),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
        ) { Text("保存设置并重连") }

        Spacer(Modifier.height(16.dp))
        Text("软件升级", color = RalvalorColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("点「检查更新」看是否有新版本；需要时再点「立即升级」。", color = RalvalorColors.hint, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // A blank version string shows a dash instead, so this line never ends empty.
        Text(
            "当前版本：" + ui.version.ifBlank { "—" },
            color = RalvalorColors.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        )
        // A blank latest version shows the not-yet-checked text until a check has filled it in.
        Text(
            "最新版本：" + ui.update.latest.ifBlank { "未检查" },
            color = RalvalorColors.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        )
        // The verdict line appears only once a catalog hash is present; hashMatch then picks both
        // the wording and the success or amber colour.
        if (ui.update.catalogSha.isNotBlank()) {
            Text(
                if (ui.update.hashMatch) "校验通过" else "校验未通过",
                color = if (ui.update.hashMatch) RalvalorColors.success else RalvalorColors.amber,
                fontSize = 12.sp,
            )
        }
        // The status message is suppressed while phase is "downloading", and blank messages are
        // never drawn.
        if (ui.update.message.isNotBlank() && ui.update.phase != "downloading") {
            Text(ui.update.message, color = RalvalorColors.hint, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = onCheckUpdate,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RalvalorColors.primary),
        ) { Text("检查更新") }
        Spacer(Modifier.height(8.dp))
        // Enabled only while ui.update.hasUpdate is true; when disabled it uses the surface colour
        // as its background.
        Button(
            onClick = onApplyUpdate,
            enabled = ui.update.hasUpdate,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = RalvalorColors.primary,
                contentColor = RalvalorColors.darkest,
                disabledContainerColor = RalvalorColors.surface,
            ),
        ) { Text("立即升级") }

        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) with one line and an ellipsis lets a long code shrink, so the 18 dp copy
            // icon is never pushed off the row.
            Text(
                "本机设备编码  " + shortCode(ui.sn),
                color = RalvalorColors.hint, fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The icon itself is the click target for onCopySn, and its content description gives
            // it an accessibility label.
            Icon(
                Icons.Filled.ContentCopy, "复制 SN",
                tint = RalvalorColors.primary,
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = onCopySn),
            )
        }
    }
}

/** A selectable row; a click runs onClick, then onPickCustom when one is given. */
@Composable
private fun ChoiceRow(
    selected: Boolean,
    label: String,
    sub: String,
    onPickCustom: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding lies inside the touch area and the
    // whole row, radio and texts included, is one target.
    Row(
        Modifier.fillMaxWidth().clickable { onClick(); onPickCustom?.invoke() }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the radio button display-only, so taps are handled by the row's
        // clickable and each handler runs once per tap.
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = RalvalorColors.primary))
        Column(Modifier.padding(start = 8.dp)) {
            Text(label, color = RalvalorColors.text, fontSize = 14.sp)
            // A blank subtitle adds no line, so the custom row shows its label alone.
            if (sub.isNotBlank()) Text(sub, color = RalvalorColors.hint, fontSize = 11.sp)
        }
    }
}

@Composable
private fun MenuDivider() {
    // Used once, between the custom choice row and the dropdown menu.
    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = RalvalorColors.surface)
}

@Composable
private fun SectionLabel(text: String) {
    // The bottom padding separates the heading from the card that follows it.
    Text(text, color = RalvalorColors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 6.dp))
}
