/*
 * Holds one immutable update-state snapshot for display, defaulting to phase "idle", zero percent
 * and nothing shown.
 */
package com.ralvalor.sdwan.ui

/**
 * copy() gives changed snapshots; equality compares every field.
 */
data class UpdateUi(
    val phase: String = "idle",
    val percent: Double = 0.0,
    val message: String = "",
    val version: String = "",
    val show: Boolean = false,
    val force: Boolean = false,
    val apkPath: String = "",
    val latest: String = "",
    val current: String = "",
    val localSha: String = "",     // 本地 APK 摘要
    val catalogSha: String = "",   // 服务器 catalog 宣称的摘要
    val hashMatch: Boolean = false,// 下载/本地摘要与 catalog 是否一致
    val hasUpdate: Boolean = false,
)
