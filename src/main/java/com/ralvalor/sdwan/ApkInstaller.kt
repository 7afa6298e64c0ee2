package com.ralvalor.sdwan

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File

/** Installs a downloaded update through a PackageInstaller session. */
object ApkInstaller {

    /** The action under which the session's result comes back to MainActivity. */
    const val ACTION_INSTALL_STATUS = "com.ralvalor.sdwan.INSTALL_STATUS"

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system screen that lets this app install packages. */
    fun openInstallPermission(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
        }
    }

    /**
     * Writes the APK into a new session and commits it. Returns null once committed, or a hint when
     * the install could not start; I/O failures throw.
     */
    fun install(context: Context, file: File): String? {
        if (!file.isFile || file.length() == 0L) return "升级包不存在，请重新检查更新"
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(file.length())
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            file.inputStream().use { input ->
                session.openWrite("update.apk", 0, file.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            val result = Intent(context, MainActivity::class.java).setAction(ACTION_INSTALL_STATUS)
            // Mutable, so the installer can add its status extras.
            val pending = PendingIntent.getActivity(
                context, sessionId, result,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(pending.intentSender)
        }
        return null
    }

    /** A user-facing text for a failed install, with the system message and legacy code when given. */
    fun explainFailure(status: Int, message: String?, legacyStatus: Int): String {
        val text = when (status) {
            PackageInstaller.STATUS_FAILURE_ABORTED -> "安装已取消"
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "安装被系统阻止"
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "与已安装的版本冲突，请卸载后重装"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "升级包与本设备不兼容"
            PackageInstaller.STATUS_FAILURE_INVALID -> "升级包无效或已损坏"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "存储空间不足，无法安装"
            else -> "安装失败"
        }
        val details = listOfNotNull(message?.takeIf { it.isNotBlank() }, legacyStatus.takeIf { it != 0 }?.let { "代码 $it" })
        return if (details.isEmpty()) text else text + "（" + details.joinToString("，") + "）"
    }
}
