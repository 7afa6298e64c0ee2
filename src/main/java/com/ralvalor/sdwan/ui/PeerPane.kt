/*
 * Renders a searchable, paged list of network peers and a detail view for one peer, all driven by
 * mutable fields on a shared RalvalorUi object. PeerPane takes the filtered list and cuts it into
 * pages. It shows PeerDetail instead whenever ui.selected is set; tapping a row sets it, and the
 * back link clears it. Remark editing runs through ui.remarkTarget and ui.remarkDraft. A long
 * press on a row or the detail's edit link sets both, and RemarkDialog shows while remarkTarget is
 * non-null. Its save button calls onSaveRemark before clearing remarkTarget, so the target is
 * still set while that callback runs. Copy actions pass a value and a label to onCopy.
 */
package com.ralvalor.sdwan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Number of peers per page; both the row slice and the page count in PeerPane are derived from it.
 */
private const val PageSize = 10

@Composable
fun PeerPane(
    ui: RalvalorUi,
    onCopy: (String, String) -> Unit,
    onSaveRemark: () -> Unit,
) {
    // The header counts and the pager both use this filtered list, not the full peer list, and it
    // is recomputed on each recomposition.
    val filtered = ui.filtered()
    val total = filtered.size
    // At least one page, even when the list is empty
    val totalPages = ((total + PageSize - 1) / PageSize).coerceAtLeast(1)
    // ui.page is clamped here but not written back. If the list shrinks to 23 peers (3 pages)
    // while ui.page is 5, page 3 is shown and ui.page stays 5 until a pager click writes the
    // clamped page plus or minus one.
    val page = ui.page.coerceIn(1, totalPages)
    // For page 3 of 23 peers this drops 20 and takes the remaining 3 rows; take never goes past
    // the end, so the last page may be short.
    val pageRows = filtered.drop((page - 1) * PageSize).take(PageSize)
    val sel = ui.selected

    // The detail view replaces the whole list. RemarkDialog is called here as well because the
    // early return skips the call at the end of the function.
    if (sel != null) {
        // The trailing lambda is PeerDetail's onBack; clearing selected brings the list back on
        // the next recomposition.
        PeerDetail(ui, sel, onCopy, onSaveRemark) { ui.selected = null }
        RemarkDialog(ui, onSaveRemark)
        return
    }

    Column(Modifier.fillMaxSize().background(RalvalorColors.dark)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header shows online peers over all peers, both counted within the current
            // filter.
            Text(
                "组网节点 (${filtered.count { it.online }}/${filtered.size})",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFFE4E4E7),
            )
        }

        // The error line is shown only while disconnected and only when there is error text.
        if (!ui.connected && ui.error.isNotBlank()) {
            Text(
                ui.error,
                color = RalvalorColors.danger,
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 8.dp),
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .background(RalvalorColors.darker)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                tint = RalvalorColors.hint,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Each keystroke also resets the page to 1, so a new search always starts from the
            // first page of matches rather than a clamped later page.
            BasicTextField(
                value = ui.search,
                onValueChange = {
                    ui.search = it
                    ui.page = 1
                },
                singleLine = true,
                textStyle = TextStyle(color = RalvalorColors.text, fontSize = 13.sp),
                cursorBrush = SolidColor(RalvalorColors.primary),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    if (ui.search.isEmpty()) {
                        // The placeholder is drawn only while the query is empty; inner() then
                        // draws the actual editable text on top.
                        Text("搜索内网 IP 或名称...", color = RalvalorColors.hint, fontSize = 13.sp)
                    }
                    inner()
                },
            )
        }

        // weight(1f) lets the list take the leftover height, which keeps the pager row pinned at
        // the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Rows are keyed by peer id, so ids must be unique: LazyColumn rejects duplicate keys.
            // Only the local peer gets the probing flag, and only while ui.connecting is true.
            items(
                items = pageRows,
                key = { it.id },
            ) { p ->
                PeerRow(
                    p,
                    ui.connecting && p.local,
                    onOpen = { ui.selected = p },
                    onRemark = {
                        ui.remarkTarget = p
                        ui.remarkDraft = p.remark
                    },
                )
            }
        }

        // The pager's enabled flags use the clamped page, so prev stops at 1 and next stops at
        // totalPages.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("第 $page / $totalPages 页", color = RalvalorColors.hint, fontSize = 12.sp)
            Row {
                Text(
                    "上一页",
                    color = if (page > 1) RalvalorColors.primary else RalvalorColors.hint,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable(enabled = page > 1) { ui.page = page - 1 }
                        .padding(8.dp),
                )
                Text(
                    "下一页",
                    color = if (page < totalPages) RalvalorColors.primary else RalvalorColors.hint,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable(enabled = page < totalPages) { ui.page = page + 1 }
                        .padding(8.dp),
                )
            }
        }
    }

    // Drawn after the Column so the dialog overlays the list; it renders nothing while no remark
    // target is set.
    RemarkDialog(ui, onSaveRemark)
}

/**
 * Draws one peer row. A tap calls onOpen and a long press calls onRemark through
 * combinedClickable, which needs the experimental opt-in. The local peer gets a green tint, border
 * and phone icon. Remote peers also show a tunnel badge and a latency label.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PeerRow(p: PeerUi, probing: Boolean, onOpen: () -> Unit, onRemark: () -> Unit) {
    // A non-blank remark replaces the shortened name as the title. The shortened name then moves
    // to the second line, at the branch below.
    val displayName = p.remark.ifBlank { shortCode(p.name) }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (p.local) RalvalorColors.success.copy(alpha = 0.08f) else Color.Transparent)
            .border(
                1.dp,
                if (p.local) RalvalorColors.success.copy(alpha = 0.25f) else Color.Transparent,
                RoundedCornerShape(8.dp),
            )
            .combinedClickable(onLongClick = onRemark, onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (p.local) RalvalorColors.success.copy(alpha = 0.2f) else Color(0xFF1F2030)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (p.local) Icons.Filled.Smartphone else Icons.Filled.Computer,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (p.local) RalvalorColors.success else RalvalorColors.muted,
                )
            }
            // The online dot is overlaid on the bottom-right corner of the 40dp icon box.
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 0.dp)) {
                OnlineDot(p.online, probing)
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(Modifier.weight(1f)) {
            Text(
                displayName,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (p.local) RalvalorColors.success else Color(0xFFE4E4E7),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (p.local) {
                    Text("[本机] ", fontSize = 11.sp, color = RalvalorColors.success, fontWeight = FontWeight.Bold)
                }
                if (p.remark.isNotBlank()) {
                    Text(shortCode(p.name) + " · ", fontSize = 11.sp, color = RalvalorColors.hint)
                }
                Text(
                    p.assignedIp.ifBlank { "—" },
                    fontSize = 12.sp,
                    color = RalvalorColors.muted,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The tunnel badge and latency are shown only for remote peers.
                if (!p.local) {
                    val tunnel = tunnelShort(p)
                    // The badge appears only when tunnelShort returns text; its colour comes from
                    // channelColor of levelShort, with a 20% alpha fill behind it.
                    if (tunnel.isNotEmpty()) {
                        val tc = channelColor(p.levelShort)
                        Text(
                            tunnel,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = tc,
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .background(tc.copy(alpha = 0.2f), RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                        )
                    }
                    // A missing or non-positive latency hides the label. Otherwise 30 gives
                    // success, 50 gives amber (the bounds are strict), and 150 or more gives
                    // danger.
                    p.latency?.takeIf { it > 0 }?.let { ms ->
                        val lc = when {
                            ms < 50 -> RalvalorColors.success
                            ms < 150 -> RalvalorColors.amber
                            else -> RalvalorColors.danger
                        }
                        Text("${ms}ms", fontSize = 10.sp, color = lc, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}

/**
 * Shows one peer inside a ScrollColumn: a back link, a title, status pills, id and remark actions,
 * then cards for IP, connection and traffic. The title uses the same remark-or-short-name rule as
 * the list row.
 */
@Composable
private fun PeerDetail(
    ui: RalvalorUi,
    p: PeerUi,
    onCopy: (String, String) -> Unit,
    onSaveRemark: () -> Unit,
    onBack: () -> Unit,
) {
    ScrollColumn {
        Row(
            Modifier.clickable(onClick = onBack),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = RalvalorColors.primary,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("返回节点列表", color = RalvalorColors.primary, fontSize = 13.sp)
        }

        Text(
            p.remark.ifBlank { shortCode(p.name) },
            color = RalvalorColors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StatusPill(
                if (p.online) "在线" else "离线",
                if (p.online) RalvalorColors.success else RalvalorColors.danger,
            )
            if (p.local) {
                StatusPill("[本机] 当前设备", RalvalorColors.success)
            }
            StatusPill(p.typeName, RalvalorColors.primary)
        }

        // The original-name pill appears only when a remark is hiding the name in the title.
        if (p.remark.isNotBlank()) {
            StatusPill("原名 " + shortCode(p.name), RalvalorColors.muted)
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only a shortened id is displayed, but the copy icon passes the full p.id to onCopy.
            Text(shortCode(p.id), color = RalvalorColors.hint, fontSize = 12.sp)
            Spacer(Modifier.width(8.dp))
            Icon(
                Icons.Filled.ContentCopy,
                contentDescription = "复制完整设备编码",
                tint = RalvalorColors.primary,
                modifier = Modifier
                    .size(16.dp)
                    .clickable { onCopy(p.id, "设备编码") },
            )
            Spacer(Modifier.width(16.dp))
            Text(
                "改备注",
                color = RalvalorColors.primary,
                fontSize = 12.sp,
                modifier = Modifier.clickable {
                    // This sets the same state pair as a long press on a row. Prefilling the draft
                    // with the current remark makes the dialog open with the existing text, or
                    // empty when there is none.
                    ui.remarkTarget = p
                    ui.remarkDraft = p.remark
                },
            )
            // The clear link appears only when a remark exists. Its click handler is built by
            // PeerRemarkSaveAction from ui, this peer and onSaveRemark.
            if (p.remark.isNotBlank()) {
                Spacer(Modifier.width(12.dp))
                Text(
                    "清除备注",
                    color = RalvalorColors.muted,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(onClick = PeerRemarkSaveAction(ui, p, onSaveRemark)),
                )
            }
        }

        RalvalorCard(Modifier.fillMaxWidth()) {
            Column {
                Text("内网 IP", color = RalvalorColors.hint, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        p.assignedIp.ifBlank { "—" },
                        color = RalvalorColors.text,
                        fontSize = 16.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    // The copy icon is hidden when there is no IP, so the dash placeholder can
                    // never be copied.
                    if (p.assignedIp.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Icon(
                            Icons.Filled.ContentCopy,
                            contentDescription = "复制内网 IP",
                            tint = RalvalorColors.primary,
                            modifier = Modifier
                                .size(16.dp)
                                .clickable { onCopy(p.assignedIp, "内网 IP") },
                        )
                    }
                }
            }
        }

        RalvalorCard(Modifier.fillMaxWidth()) {
            Column {
                Text("连接信息", color = RalvalorColors.hint, fontSize = 12.sp)
                // This checks ifEmpty rather than ifBlank, so a whitespace-only tunnel string
                // would print as is instead of a dash.
                Text("通道 " + tunnelShort(p).ifEmpty { "—" }, color = RalvalorColors.text, fontSize = 13.sp)
                Text(
                    "延迟 " + (p.latency?.takeIf { it > 0 }?.let { "${it}ms" } ?: "—"),
                    color = RalvalorColors.text,
                    fontSize = 13.sp,
                )
            }
        }

        RalvalorCard(Modifier.fillMaxWidth()) { PeerTrafficStats(p) }
    }
}

/**
 * Returns early with no UI when remarkTarget is null. Dismissing or cancelling only clears the
 * target and leaves remarkDraft stale, which is harmless because both entry points overwrite the
 * draft before opening.
 */
@Composable
private fun RemarkDialog(ui: RalvalorUi, onSaveRemark: () -> Unit) {
    val t = ui.remarkTarget ?: return
    AlertDialog(
        onDismissRequest = { ui.remarkTarget = null },
        confirmButton = {
            TextButton(onClick = {
                onSaveRemark()
                ui.remarkTarget = null
            }) {
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = { ui.remarkTarget = null }) {
                Text("取消")
            }
        },
        title = { Text("修改备注") },
        text = {
            Column {
                // The dialog shows the full name t.name, unlike the list and detail views, which
                // show shortCode.
                Text("原名 " + t.name, color = RalvalorColors.hint, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // The field edits ui.remarkDraft directly, so the typed text lives in the shared
                // state rather than in local composable state.
                TextField(
                    value = ui.remarkDraft,
                    onValueChange = { ui.remarkDraft = it },
                    placeholder = { Text("备注名") },
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = RalvalorColors.text,
                        unfocusedTextColor = RalvalorColors.text,
                        focusedContainerColor = RalvalorColors.dark,
                        unfocusedContainerColor = RalvalorColors.dark,
                    ),
                )
            }
        },
        containerColor = RalvalorColors.darker,
    )
}
