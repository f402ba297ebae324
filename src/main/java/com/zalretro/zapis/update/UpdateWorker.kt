/*
 * Runs as a WorkManager job on the IO dispatcher that checks the update server for a newer build
 * and, if one exists, downloads and verifies it before recording it as pending. doWork first asks
 * UpdatePolicy whether a check is due, then reads the base URL and token from SettingsStore and
 * calls fetchLatest. If the remote versionCode is newer, it calls download, then checks hash, size
 * and signature. fetchLatest and download share the companion's OkHttpClient and Json. Outcomes go
 * to UpdatePrefs and UpdateCenter; markChecked runs only on paths that got a usable answer, so
 * failed runs leave the next check due.
 */
package com.zalretro.zapis.update

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.logic.UpdatePolicy
import com.zalretro.zapis.logic.appApkEndpoint
import com.zalretro.zapis.logic.appLatestEndpoint
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the update server whether a newer build exists, then downloads it and
 * checks its hash, size and signature before marking it as pending. The
 * versionCode to check is the locally installed one; compare is numeric.
 */
class UpdateWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * A false or missing force flag lets UpdatePolicy skip the run. A skipped run returns success,
     * so WorkManager does not reschedule it.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val force = inputData.getBoolean(KEY_FORCE, false)
        val prefs = UpdatePrefs(applicationContext)
        if (!UpdatePolicy.shouldCheck(prefs.lastCheckMs(), System.currentTimeMillis(), force)) {
            return@withContext Result.success()
        }
        val settings = SettingsStore(applicationContext).get()
        val latestUrl = appLatestEndpoint(settings.baseUrl)
        // A bad configuration fails without retrying, because retries could not fix it.
        if (latestUrl == null || settings.token.isBlank()) return@withContext Result.failure()
        return@withContext try {
            val remote = fetchLatest(latestUrl, settings.token)
            // fetchLatest returns null only for a 404, which counts as a completed check with no
            // release.
            if (remote == null) {
                prefs.markChecked(System.currentTimeMillis())
                UpdateCenter.status.value = "Обновлений нет"
                return@withContext Result.success()
            }
            val local = localVersionCode()
            if (UpdatePolicy.isNewer(remote.versionCode, local)) {
                val apkUrl = appApkEndpoint(settings.baseUrl, remote.versionCode)
                    ?: return@withContext Result.failure()
                // The download always goes to the same path, so each run overwrites any earlier
                // pending.apk.
                val dest = File(applicationContext.filesDir, "updates/pending.apk")
                dest.parentFile?.mkdirs()
                download(apkUrl, settings.token, dest)
                val actualSha = UpdateInstaller.sha256(dest)
                // The hash compare ignores letter case. The size check runs only when the server
                // sent a positive size, so a size of 0 skips it.
                if (!actualSha.equals(remote.sha256, ignoreCase = true) ||
                    (remote.size > 0 && dest.length() != remote.size)
                ) {
                    dest.delete()
                    UpdateCenter.status.value = "Файл обновления повреждён"
                    return@withContext Result.failure()
                }
                // A file that fails either check is deleted, so a bad file is never left as
                // pending.
                if (!UpdateInstaller.sameSignature(applicationContext, dest)) {
                    dest.delete()
                    UpdateCenter.status.value = "Подпись обновления не совпадает с этим приложением"
                    return@withContext Result.failure()
                }
                // The check time and pending record are saved only after both checks pass.
                prefs.markChecked(System.currentTimeMillis())
                prefs.setPending(
                    dest.absolutePath,
                    remote.versionCode,
                    remote.versionName,
                    remote.notes,
                )
                UpdateCenter.status.value = notesOrDefault(remote)
                UpdateCenter.setPending(true)
                Result.success()
            } else {
                // The remote build is not newer, so any older pending record is cleared to match
                // what is installed.
                prefs.markChecked(System.currentTimeMillis())
                prefs.clearPending()
                UpdateCenter.setPending(false)
                UpdateCenter.status.value = "Установлена последняя версия"
                Result.success()
            }
        } catch (_: AuthException) {
            UpdateCenter.status.value = "Сервер не принял токен"
            // An auth failure returns failure rather than retry, because resending the same token
            // cannot succeed.
            Result.failure()
        } catch (error: Exception) {
            Log.w(TAG, "update check failed", error)
            // runAttemptCount starts at 0. With MAX_ATTEMPTS = 4, attempts 0 to 3 retry and
            // attempt 4 fails, so there are five runs at most.
            if (runAttemptCount >= MAX_ATTEMPTS) {
                UpdateCenter.status.value = "Не удалось проверить обновления"
                Result.failure()
            } else {
                Result.retry()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun localVersionCode(): Int {
        val info = applicationContext.packageManager
            .getPackageInfo(applicationContext.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The Long is cut to Int by keeping the low 32 bits, so an installed code above
            // Int.MAX_VALUE would compare wrongly.
            info.longVersionCode.toInt()
        } else {
            info.versionCode
        }
    }

    /**
     * Status codes map as follows: 401 or 403 throws AuthException, and any other non-2xx code
     * throws IllegalStateException, which leads to a retry. A missing body becomes an empty
     * string, which then fails to decode and also leads to a retry.
     */
    private fun fetchLatest(url: String, token: String): RemoteRelease? {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 404) return null
            if (response.code == 401 || response.code == 403) throw AuthException()
            if (!response.isSuccessful) throw IllegalStateException("http ${response.code}")
            val text = response.body?.string().orEmpty()
            return json.decodeFromString(RemoteRelease.serializer(), text)
        }
    }

    private fun download(url: String, token: String, dest: File) {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // The body is streamed straight to the file, so the whole APK is never held in memory.
        client.newCall(request).execute().use { response ->
            if (response.code == 401 || response.code == 403) throw AuthException()
            if (!response.isSuccessful) throw IllegalStateException("http ${response.code}")
            val body = response.body ?: throw IllegalStateException("empty")
            dest.outputStream().use { output ->
                body.byteStream().use { input -> input.copyTo(output) }
            }
        }
    }

    private class AuthException : Exception()

    /**
     * For example, versionName "2.1" with notes "fixes" gives the base text plus "2.1. fixes".
     * Blank notes leave only the base text.
     */
    private fun notesOrDefault(remote: RemoteRelease): String =
        "Доступна версия ${remote.versionName}" +
            if (remote.notes.isBlank()) "" else ". ${remote.notes}"

    companion object {
        const val KEY_FORCE = "force"
        private const val TAG = "ZapisUpdate"
        private const val MAX_ATTEMPTS = 4

        private val json = Json { ignoreUnknownKeys = true }
        /**
         * The five-minute read timeout covers slow reads of large APK bodies.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .build()
    }
}

/**
 * Enqueues a single UpdateWorker run under one unique name once a server endpoint and token are
 * set. Non-forced calls return early unless a check is due. Forced calls post status messages and
 * replace any queued run.
 */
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
