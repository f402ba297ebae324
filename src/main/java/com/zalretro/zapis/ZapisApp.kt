/*
 * The application object installs the crash handler first, then creates the shared repository and
 * settings store, restores the pending-update flag from UpdatePrefs, and queues an update check.
 */
package com.zalretro.zapis

import android.app.Application
import android.content.Context
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.diag.AppLog
import com.zalretro.zapis.update.UpdateCenter
import com.zalretro.zapis.update.UpdatePrefs
import com.zalretro.zapis.update.enqueueUpdateCheck

class ZapisApp : Application() {
    /**
     * Reading this or settings before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: RecordingRepository
        private set
    lateinit var settings: SettingsStore
        private set

    override fun onCreate() {
        super.onCreate()
        AppLog.installCrashHandler(this)
        repository = RecordingRepository(this)
        settings = SettingsStore(this)
        UpdateCenter.setPending(UpdatePrefs(this).pendingPath() != null)
        enqueueUpdateCheck(this, false)
    }
}

/**
 * Gives any Context a shortcut to the ZapisApp instance; the cast throws if the application class
 * is not ZapisApp.
 */
fun Context.zapisApp(): ZapisApp = applicationContext as ZapisApp
