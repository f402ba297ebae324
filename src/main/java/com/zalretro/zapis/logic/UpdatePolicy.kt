/*
 * Decides when to check for updates and when to hold an install: forced, never checked or at least
 * six hours elapsed.
 *
 * Derives update-server URLs from the upload address and turns save error codes into alert text.
 * Each URL helper returns null when uploadEndpoint does, and otherwise replaces a trailing
 * /api/upload with an app path.
 */
package com.zalretro.zapis.logic

/**
 * Чистая логика авто-обновлений (без Android-классов — тестируется обычными JUnit).
 */
object UpdatePolicy {

    /** Период фоновой проверки обновлений — раз в 6 часов. */
    const val CHECK_INTERVAL_MS: Long = 6L * 60 * 60 * 1000

    /** Версия на сервере строго новее установленной → нужно обновлять. */
    fun isNewer(remoteCode: Int, localCode: Int): Boolean =
        remoteCode > localCode

    /** Нужно ли проверить обновления сейчас.
     *  force=true (ручная проверка) — всегда да; иначе — раз в [CHECK_INTERVAL_MS].
     *  Время берём снаружи (nowMs), чтобы логика была чистой и тестируемой. */
    fun shouldCheck(lastCheckMs: Long, nowMs: Long, force: Boolean): Boolean {
        if (force) return true
        // A non-positive last time means no check is recorded, so one runs now.
        if (lastCheckMs <= 0L) return true
        // Example: lastCheck 1000 and now 21,601,000 differ by exactly the interval, which counts
        // as due.
        return nowMs - lastCheckMs >= CHECK_INTERVAL_MS
    }

    /** Установку откладываем, пока идёт запись. */
    fun shouldDeferInstall(recording: Boolean): Boolean = recording
}

/** URL манифеста обновления: из адреса загрузки берём базу
 *  (…/api/upload → …/app/latest). */
fun appLatestEndpoint(baseUrl: String): String? =
    uploadEndpoint(baseUrl)?.let { it.removeSuffix("/api/upload") + "/app/latest" }

/** URL скачивания конкретного APK по его `versionCode`. */
fun appApkEndpoint(baseUrl: String, versionCode: Int): String? {
    // A non-positive versionCode yields null instead of a URL.
    if (versionCode <= 0) return null
    return uploadEndpoint(baseUrl)
        ?.let { it.removeSuffix("/api/upload") + "/app/apk/$versionCode" }
}

/** URL сведений о релизе (…/api/upload → …/app/release). */
fun appReleaseEndpoint(baseUrl: String): String? =
    uploadEndpoint(baseUrl)?.let { it.removeSuffix("/api/upload") + "/app/release" }

/** Человеческое объяснение кода ошибки сохранения видео — для алерта в UI. */
fun videoFinalizeText(error: Int): String = when (error) {
    // Codes not listed here fall through to the generic message, which includes the number.
    2 -> "Видео слишком большое"
    3 -> "На телефоне кончилось место"
    4 -> "Запись оборвалась: камера отключилась"
    9 -> "Достигнут лимит длительности"
    8 -> "В записи нет данных"
    else -> "Не удалось сохранить видео (код $error)"
}
