/*
 * Runs as a WorkManager background job that sends one stored recording to the server as a
 * multipart POST and writes the outcome back onto that recording. doWork reads the recording id
 * from its input data and loads the record and the settings. It fails at once, without any network
 * call, when the endpoint or token is missing or the local file is absent or empty. Otherwise it
 * builds the form, sends it with the shared client and maps the response. Success marks the record
 * uploaded, any 4xx marks it failed, and other codes or exceptions go through retryOrFail, which
 * either asks WorkManager to retry or gives up after MAX_ATTEMPTS.
 */
package com.zalretro.zapis.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.logic.mimeFor
import com.zalretro.zapis.logic.recordedAtIso
import com.zalretro.zapis.logic.uploadEndpoint
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Загружает записанный файл на сервер (multipart/form-data).
 * Повторяет при ошибках сети и сервера.
 */
class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Runs on the IO dispatcher because execute() below blocks the thread for the whole upload.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Without an id there is no record to mark, so the job simply fails.
        val id = inputData.getString(KEY_ID) ?: return@withContext Result.failure()
        val repo = RecordingRepository(applicationContext)
        val settings = SettingsStore(applicationContext).get()
        // The same applies when the id no longer matches a stored recording.
        val rec = repo.get(id) ?: return@withContext Result.failure()

        val url = uploadEndpoint(settings.baseUrl)
        // The token is trimmed before the emptiness check, so a whitespace-only token counts as
        // not configured, and the trimmed value is what goes into the header.
        val token = settings.token.trim()
        if (url == null || token.isEmpty()) {
            repo.update(id) {
                it.copy(
                    uploadState = "failed",
                    uploadError = "Укажите адрес сервера и токен в настройках",
                )
            }
            // Ретраить нечего: проблема в настройках, а не в сети.
            return@withContext Result.failure()
        }
        val file = repo.fileOf(rec)
        // A zero-length file is treated like a missing one, so an empty recording never reaches
        // the server.
        if (!file.exists() || file.length() == 0L) {
            repo.update(id) {
                it.copy(uploadState = "failed", uploadError = "Файл не найден на телефоне")
            }
            return@withContext Result.failure()
        }

        try {
            // recorded_at is formatted from epoch millis in the phone's current default time zone,
            // a null duration is sent as 0, and the file part's MIME type is chosen from the
            // recording kind.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kind", rec.kind)
                .addFormDataPart("title", rec.title)
                .addFormDataPart("recorded_at", recordedAtIso(rec.createdAtEpochMs, ZoneId.systemDefault()))
                .addFormDataPart(
                    "duration_ms",
                    (rec.durationMs ?: 0L).toString(),
                )
                .addFormDataPart(
                    "file",
                    rec.fileName,
                    file.asRequestBody(mimeFor(rec.kind).toMediaType()),
                )
                .build()

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "Zapis/0.1.5")
                .post(body)
                .build()

            // Any exception thrown here, including timeouts from the shared client, lands in the
            // catch below and is treated as retryable.
            val response = client.newCall(request).execute()
            // use closes the response on every branch, including the early return out of
            // withContext.
            response.use {
                // Branch order matters: 401 and 403 must be tested before the 400..499 range, or a
                // bad token would be reported as a rejected file.
                return@withContext when {
                    it.isSuccessful -> {
                        // Any 2xx counts as success and clears an earlier error message.
                        repo.update(id) { r -> r.copy(uploadState = "uploaded", uploadError = null) }
                        Result.success()
                    }
                    // При неправильном токене повтор не поможет.
                    it.code == 401 || it.code == 403 -> {
                        repo.update(id) { r ->
                            r.copy(uploadState = "failed", uploadError = "Сервер не принял токен")
                        }
                        Result.failure()
                    }
                    // Остальные 4xx — проблема с самим файлом, повтор не поможет.
                    it.code in 400..499 -> {
                        repo.update(id) { r ->
                            r.copy(uploadState = "failed", uploadError = "Сервер отклонил файл (${it.code})")
                        }
                        Result.failure()
                    }
                    else -> retryOrFail(id, repo, "Не удалось отправить (${it.code})")
                }
            }
        } catch (e: Exception) {
            // Failures while building or sending the request are all reported as a connection
            // problem.
            return@withContext retryOrFail(id, repo, "Нет связи с сервером")
        }
    }

    /**
     * Ретрай делает сам WorkManager (NetworkType.CONNECTED + экспоненциальный
     * backoff). Когда попытки кончились, запись переводится в failed.
     */
    private suspend fun retryOrFail(
        id: String,
        repo: RecordingRepository,
        message: String,
    ): Result =
        if (runAttemptCount >= MAX_ATTEMPTS) {
            // runAttemptCount is 0 on the first run, so with MAX_ATTEMPTS at 4, runs 0 to 3 retry
            // and the fifth run marks the record failed.
            repo.update(id) { it.copy(uploadState = "failed", uploadError = message) }
            Result.failure()
        } else {
            // While retries remain, the record goes back to pending with a note, so it still shows
            // as in progress.
            repo.update(id) { it.copy(uploadState = "pending", uploadError = "Повтор отправки") }
            Result.retry()
        }

    companion object {
        /**
         * enqueueUpload stores the recording id in the input data under this key.
         */
        const val KEY_ID = "id"
        private const val MAX_ATTEMPTS = 4
        /**
         * A single client is shared by every worker instance; the long write and call timeouts
         * leave room for large files, and callTimeout caps the whole request.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .callTimeout(20, TimeUnit.MINUTES)
            .build()
    }
}
