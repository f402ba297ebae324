/*
 * A small on-device log: lines appended to files/logs/app.log (mirrored to logcat), uncaught
 * crashes written there before the process dies, and a share sheet that hands the file on through
 * the app's FileProvider.
 */
package com.zalretro.zapis.diag

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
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
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", log)
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "Журнал").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
