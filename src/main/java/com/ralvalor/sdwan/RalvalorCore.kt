package com.ralvalor.sdwan

import android.content.Context
import java.io.File
import java.security.MessageDigest
import zenvilio.Engine

/**
 * Holds the one Go engine of the process. MainActivity and RalvalorSdwanService both call init, so
 * a second call keeps the engine that is already there.
 */
object RalvalorCore {

    @Volatile
    lateinit var engine: Engine
        private set

    @Synchronized
    fun init(context: Context) {
        if (::engine.isInitialized) return
        val e = Engine()
        // The engine restores its saved settings from the app's data folder.
        e.init("", "", context.filesDir.absolutePath)
        // The update check compares the catalog's hash with the installed package's.
        e.setInstalledHash(sha256(File(context.packageCodePath)))
        e.startUpdateLoop()
        engine = e
    }

    /** Hex SHA-256 of a file, or "" when it can't be read. */
    private fun sha256(file: File): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        md.digest().joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        ""
    }
}
