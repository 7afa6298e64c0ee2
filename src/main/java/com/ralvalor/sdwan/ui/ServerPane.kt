package com.ralvalor.sdwan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 全局网络概览：流量走向、中继 / 保障线路、STUN 映射与本机组网信息，全部来自 serverJSON 轮询。 */
@Composable
fun ServerPane(ui: RalvalorUi, onCopy: (String, String) -> Unit) {
    val s = ui.server
    val (tipTitle, tipHint, tipColor) = trafficTip(ui.connected, ui.peers, s.mode)

    ScrollColumn {
        Text("全局网络概览", color = RalvalorColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        RalvalorCard(Modifier.fillMaxWidth()) {
            SectionLabel("当前流量走向")
            Spacer(Modifier.height(4.dp))
            Text(tipTitle, color = tipColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(tipHint, color = RalvalorColors.hint, fontSize = 11.sp)
        }

        SectionLabel("中继线路 (DERP)")
        RalvalorCard(Modifier.fillMaxWidth()) {
            StateHeader("中继状态", s.derpState, derpColor(s.derpState))
            InfoRow("当前地址", s.derpAddr)
            // The error line appears only when the engine reports one.
            if (s.derpError.isNotBlank()) {
                Text(s.derpError, color = RalvalorColors.danger, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            InfoRow("切换次数", s.derpSwitch.toString())
            InfoRow(
                "UDP 就绪",
                if (s.derpUdpReady) "是" else "否",
                color = if (s.derpUdpReady) RalvalorColors.success else RalvalorColors.muted,
            )
        }

        SectionLabel("保障线路 (TURN)")
        RalvalorCard(Modifier.fillMaxWidth()) {
            StateHeader("保障状态", s.turnState, derpColor(s.turnState))
            InfoRow("主线路", s.turnMain)
            InfoRow("备线路", s.turnSub)
        }

        SectionLabel("P2P 映射 (STUN)")
        RalvalorCard(Modifier.fillMaxWidth()) {
            InfoRow("映射地址", s.stun)
            InfoRow("NAT 类型", s.nat)
        }

        SectionLabel("本机组网")
        RalvalorCard(Modifier.fillMaxWidth()) {
            // Copy icons are offered only for non-blank values, so the dash placeholder is never
            // copied.
            InfoRow(
                "组网 IP",
                s.assignedIp,
                onCopy = if (s.assignedIp.isNotBlank()) ({ onCopy(s.assignedIp, "组网 IP") }) else null,
                copyDescription = "复制组网 IP",
            )
            InfoRow("子网", s.cidr)
            InfoRow("Token", shortCode(s.token))
            InfoRow(
                "设备编码",
                s.sn,
                // CopySnAction copies ui.sn (the status / config copy of the same code).
                onCopy = if (ui.sn.isNotBlank()) ({ CopySnAction(onCopy, ui)() }) else null,
                copyDescription = "复制设备编码",
            )
            InfoRow("版本", s.version)
            InfoRow("QoS 带宽", "${s.qosMbps} Mbps")
        }
    }
}

@Composable
private fun StateHeader(title: String, state: String, color: Color) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = RalvalorColors.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        StatusPill(state.ifBlank { "—" }, color)
    }
    Spacer(Modifier.height(6.dp))
}

@Composable
private fun InfoRow(
    label: String,
    value: String,
    color: Color = RalvalorColors.text,
    onCopy: (() -> Unit)? = null,
    copyDescription: String? = null,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = RalvalorColors.hint, fontSize = 12.sp, modifier = Modifier.width(76.dp))
        Text(
            value.ifBlank { "—" },
            color = color,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.weight(1f),
        )
        if (onCopy != null) {
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Filled.ContentCopy,
                contentDescription = copyDescription,
                tint = RalvalorColors.primary,
                modifier = Modifier.size(16.dp).clickable(onClick = onCopy),
            )
        }
    }
}
