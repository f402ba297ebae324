/*
 * Derives update-server URLs from the upload address and turns save error codes into alert text.
 * Each URL helper returns null when uploadEndpoint does, and otherwise replaces a trailing
 * /api/upload with an app path.
 */
@file:JvmName("UpdatePolicyKt")

package com.zalretro.zapis.logic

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
