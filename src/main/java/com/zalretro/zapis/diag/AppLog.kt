/*
 * A small on-device log: lines appended to files/logs/app.log (mirrored to logcat), uncaught
 * crashes written there before the process dies, and the detail screen's share sheet for the file.
 */
package com.zalretro.zapis.diag

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.zalretro.zapis.ui.detail.share
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDateTime

object AppLog {
    private fun file(context: Context) = File(File(context.filesDir, "logs").apply { mkdirs() }, "app.log")

    fun write(context: Context, tag: String, message: String, error: Throwable? = null) {
        if (error == null) Log.i(tag, message) else Log.w(tag, message, error)
        val trace = error?.let { StringWriter().also { w -> it.printStackTrace(PrintWriter(w)) }.toString() }.orEmpty()
        synchronized(this) {
            val log = file(context)
            log.appendText("${LocalDateTime.now()} $tag: $message\n$trace")
            // Past MAX_BYTES only the newer half is kept.
            if (log.length() > MAX_BYTES) log.writeText(log.readText().takeLast(MAX_BYTES / 2))
        }
    }

    fun installCrashHandler(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { write(app, "Crash", "uncaught in ${thread.name}", error) }
            previous?.uncaughtException(thread, error)
        }
    }

    fun share(context: Context) {
        val log = file(context)
        if (!log.exists() || log.length() == 0L) {
            Toast.makeText(context, "Журнал пока пуст", Toast.LENGTH_LONG).show()
            return
        }
        share(context, log, "text/plain")
    }

    private const val MAX_BYTES = 256 * 1024
}
