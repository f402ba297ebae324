/*
 * A small on-device log: lines appended to files/logs/app.log (mirrored to logcat), uncaught
 * crashes written there before the process dies, and the detail screen's share sheet for the file.
 */
package com.zalretro.zapis.diag

import android.content.Context
import android.util.Log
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
            file(context).appendText("${LocalDateTime.now()} $tag: $message\n$trace")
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
        if (!log.exists()) log.writeText("")
        share(context, log, "text/plain")
    }
}
