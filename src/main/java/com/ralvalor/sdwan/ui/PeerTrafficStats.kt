/*
 * Shows a peer's rx and tx values as given, each after a fixed label, followed by a smaller
 * hint-colored line. The text of that last line comes from handshakeAgeText, given
 * lastHandshakeUnix and lastHandshake.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PeerTrafficStats(p: PeerUi) {
    SectionLabel("传输统计")
    Spacer(Modifier.height(8.dp))
    Text("接收  ${p.rx}", color = RalvalorColors.text, fontSize = 14.sp)
    Spacer(Modifier.height(4.dp))
    Text("发送  ${p.tx}", color = RalvalorColors.text, fontSize = 14.sp)
    Spacer(Modifier.height(8.dp))
    Text(
        "最后活跃时间  ${handshakeAgeText(p.lastHandshakeUnix, p.lastHandshake)}",
        color = RalvalorColors.hint,
        fontSize = 12.sp,
    )
}
