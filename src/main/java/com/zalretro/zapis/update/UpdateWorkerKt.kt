/*
 * Enqueues a single UpdateWorker run under one unique name once a server endpoint and token are
 * set. Non-forced calls return early unless a check is due. Forced calls post status messages and
 * replace any queued run.
 */
@file:JvmName("UpdateWorkerKt")

package com.zalretro.zapis.update

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.logic.UpdatePolicy
import com.zalretro.zapis.logic.appLatestEndpoint
import java.util.concurrent.TimeUnit

fun enqueueUpdateCheck(context: Context, force: Boolean) {
    val app = context.applicationContext
    val settings = SettingsStore(app).get()
    // For a background call this exits silently; only a forced call tells the user why nothing
    // happened.
    if (appLatestEndpoint(settings.baseUrl) == null || settings.token.isBlank()) {
        if (force) UpdateCenter.status.value = "Сначала укажите адрес сервера и токен"
        return
    }
    if (!force) {
        val last = UpdatePrefs(app).lastCheckMs()
        // This repeats the worker's own interval check, so work that would only skip is not
        // queued.
        if (!UpdatePolicy.shouldCheck(last, System.currentTimeMillis(), false)) return
    }
    // Manual checks replace queued work; background ones keep what is already queued.
    val request = OneTimeWorkRequestBuilder<UpdateWorker>()
        .setInputData(workDataOf(UpdateWorker.KEY_FORCE to force))
        .setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()
    // The fixed name keeps one run queued at a time. REPLACE cancels a queued background run in
    // favour of a forced one, while KEEP leaves existing work alone.
    WorkManager.getInstance(app).enqueueUniqueWork(
        "zapis-update",
        if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
        request,
    )
    // The status is set after enqueueing, and the worker overwrites it with its result.
    if (force) UpdateCenter.status.value = "Проверяем обновления…"
}
