/*
 * Renders a peer's connection block: the assigned IP with a copy icon, an access-path label, and,
 * for non-local peers only, a latency readout. Copying goes through onCopy with the value and a
 * fixed label, the same callback shape PeerCopyDeviceCodeAction uses. Colors come from
 * RalvalorColors, and the text sizes are fixed.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PeerNetworkSection(p: PeerUi, onCopy: (String, String) -> Unit) {
    SectionLabel("基础连接")
    Spacer(Modifier.height(10.dp))
    SectionLabel("组网 IP")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            p.assignedIp.ifBlank { "—" },
            color = RalvalorColors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The icon appears only when the IP is non-blank, so the dash placeholder can never be
        // copied.
        if (p.assignedIp.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Filled.ContentCopy,
                "复制组网 IP",
                modifier =
                    Modifier.size(16.dp).clickable {
                        onCopy(p.assignedIp, "组网 IP")
                    },
                tint = RalvalorColors.primary,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    SectionLabel("接入通道")
    Spacer(Modifier.height(4.dp))
    // Local peers always use the primary color, and other peers get a color that channelColor
    // picks from levelShort.
    Text(
        accessPathLabel(p),
        color = if (p.local) RalvalorColors.primary else channelColor(p.levelShort),
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
    if (!p.local) {
        Spacer(Modifier.height(12.dp))
        SectionLabel("连通性")
        Spacer(Modifier.height(4.dp))
        // Positive latency prints with an ms suffix, so 35 shows as 35ms, negative values get one
        // fixed label, and zero or null both fall back to the same probing label.
        Text(
            p.latency?.let { if (it > 0)"${it}ms" else if (it < 0)"未连通" else "探测中…" } ?: "探测中…",
            color = RalvalorColors.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
