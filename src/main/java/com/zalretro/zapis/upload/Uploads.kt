/*
 * Queues a recording for background upload and decides when this happens automatically.
 * enqueueUpload checks that an endpoint and token are configured, marks the record pending and
 * submits a one-time UploadWorker job keyed by the recording id, which waits for a network
 * connection. maybeAutoUpload calls it only when auto-upload is enabled in settings.
 */
package com.zalretro.zapis.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.logic.uploadEndpoint
import java.util.concurrent.TimeUnit

/**
 * Ставит отправку в очередь WorkManager: работа дожидается сети.
 * REPLACE — повторная постановка не плодит дубли, а подхватывает свежее состояние.
 */
fun enqueueUpload(context: Context, id: String, manual: Boolean) {
    val app = context.applicationContext
    val repo = RecordingRepository(app)
    val settings = SettingsStore(app).get()
    // isNotBlank matches the worker's trim-then-isEmpty check, so both treat a whitespace-only
    // token as missing.
    val configured =
        uploadEndpoint(settings.baseUrl) != null && settings.token.isNotBlank()

    if (!configured) {
        // Only a manual request marks the record failed; an automatic attempt with missing
        // settings leaves its status unchanged.
        if (manual) {
            repo.update(id) {
                it.copy(
                    uploadState = "failed",
                    uploadError = "Укажите адрес сервера и токен в настройках",
                )
            }
        }
        return
    }

    // The record shows pending as soon as it is queued, even while the job still waits for a
    // network.
    repo.update(id) { it.copy(uploadState = "pending", uploadError = null) }

    // After each Result.retry the wait grows exponentially, starting from 30 seconds.
    val request = OneTimeWorkRequestBuilder<UploadWorker>()
        .setInputData(workDataOf(UploadWorker.KEY_ID to id))
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build()

    // With one unique name per recording, REPLACE cancels any queued or running job for the same
    // id before this one starts.
    WorkManager.getInstance(app).enqueueUniqueWork(
        "upload-$id",
        ExistingWorkPolicy.REPLACE,
        request,
    )
}

/** При включённой автоотправке ставит запись в очередь. */
fun maybeAutoUpload(context: Context, id: String) {
    val app = context.applicationContext
    if (SettingsStore(app).get().autoUpload) {
        // manual = false means missing settings skip the upload silently.
        enqueueUpload(context, id, manual = false)
    }
}
