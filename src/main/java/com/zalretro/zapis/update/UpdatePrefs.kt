/*
 * Keeps update-check state in a private SharedPreferences file: the last check time, the path,
 * version and notes of a downloaded update waiting to install, and a route. Each write uses
 * apply(), so later reads in this process see it at once while the disk write happens in the
 * background. clearPending drops all four pending keys together, so pendingPath reads null
 * afterwards.
 */
package com.zalretro.zapis.update

import android.content.Context

/** What the update check keeps between runs: the last check time, the pending APK and the last route. */
class UpdatePrefs(context: Context) {
    private val prefs = context.getSharedPreferences("zapis_update", Context.MODE_PRIVATE)

    /**
     * Reads 0 until markChecked has run once.
     */
    fun lastCheckMs(): Long = prefs.getLong("last_check", 0L)

    fun markChecked(epochMs: Long) = prefs.edit().putLong("last_check", epochMs).apply()

    fun setPending(path: String, versionCode: Int, versionName: String, notes: String) =
        prefs.edit()
            .putString("pending_path", path)
            .putInt("pending_code", versionCode)
            .putString("pending_name", versionName)
            .putString("pending_notes", notes)
            .apply()

    fun clearPending() =
        prefs.edit().remove("pending_path").remove("pending_code").remove("pending_name").remove("pending_notes").apply()

    fun pendingPath(): String? = prefs.getString("pending_path", null)

    /**
     * Notes that were never stored read as an empty string, not null.
     */
    fun pendingNotes(): String = prefs.getString("pending_notes", "") ?: ""

    fun saveRoute(route: String) = prefs.edit().putString("last_route", route).apply()
}
