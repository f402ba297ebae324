/*
 * Persists the server address, token and auto-upload flag in encrypted shared preferences. When
 * the encrypted store cannot be opened, it uses a plain private preferences file instead. The
 * choice is made once in init and fixes both prefs and encrypted for the object's lifetime. get
 * and save then use whichever store was chosen.
 */
package com.zalretro.zapis.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

/**
 * Настройки приложения. Хранятся в EncryptedSharedPreferences; если его
 * не удаётся открыть — фолбэк на обычные prefs.
 */
class SettingsStore(context: Context) {

    private val app = context.applicationContext

    private val prefs: SharedPreferences

    /** true — токен лежит в EncryptedSharedPreferences (ключ через Keystore). */
    val encrypted: Boolean

    init {
        val secure = openEncrypted()
        if (secure != null) {
            prefs = secure
            encrypted = true
        } else {
            // The fallback has a different file name, so values saved to the encrypted store are
            // not read here, and the reverse also holds.
            prefs = app.getSharedPreferences(FALLBACK_NAME, Context.MODE_PRIVATE)
            encrypted = false
        }
    }

    /**
     * Missing keys read as empty strings and false.
     */
    fun get(): ServerSettings = ServerSettings(
        baseUrl = prefs.getString(KEY_URL, "") ?: "",
        token = prefs.getString(KEY_TOKEN, "") ?: "",
        autoUpload = prefs.getBoolean(KEY_AUTO, false),
    )

    fun save(settings: ServerSettings) {
        // URL and token are trimmed before storing. apply updates memory at once and writes to
        // disk in the background.
        prefs.edit()
            .putString(KEY_URL, settings.baseUrl.trim())
            .putString(KEY_TOKEN, settings.token.trim())
            .putBoolean(KEY_AUTO, settings.autoUpload)
            .apply()
    }

    private fun openEncrypted(): SharedPreferences? = try {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            SECURE_NAME,
            masterKey,
            app,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        // Any failure, such as a Keystore error, returns null here and selects the fallback in
        // init.
        null
    }

    companion object {
        private const val SECURE_NAME = "zapis_secure_settings"
        private const val FALLBACK_NAME = "zapis_settings_fallback"
        private const val KEY_URL = "base_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_AUTO = "auto_upload"
    }
}
