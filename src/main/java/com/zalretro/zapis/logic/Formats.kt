/*
 * Pure text helpers shared by the screens, the repository and the upload: labels, clock and date
 * formats, file names and MIME types of each recording kind, and the upload address check.
 */
package com.zalretro.zapis.logic

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Полный адрес загрузки (…/api/upload) из адреса сервера; null, если адрес не http(s). */
fun uploadEndpoint(baseUrl: String): String? {
    val url = baseUrl.trim().trimEnd('/')
    if (!url.startsWith("https://") && !url.startsWith("http://")) return null
    if (url.substringAfter("://").isEmpty()) return null
    return if (url.endsWith("/api/upload")) url else "$url/api/upload"
}

fun kindLabel(kind: String): String = when (kind) {
    "voice" -> "Голос"
    "video" -> "Видео"
    "schema" -> "Схема"
    else -> kind
}

fun mimeFor(kind: String): String = when (kind) {
    "voice" -> "audio/mp4"
    "video" -> "video/mp4"
    "schema" -> "image/png"
    else -> "application/octet-stream"
}

private fun extensionFor(kind: String): String = when (kind) {
    "voice" -> "m4a"
    "video" -> "mp4"
    "schema" -> "png"
    else -> "bin"
}

/** mm:ss, minutes keep counting past an hour. */
fun formatClock(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return String.format(Locale.ROOT, "%02d:%02d", total / 60, total % 60)
}

private fun format(epochMs: Long, zone: ZoneId, pattern: String): String =
    DateTimeFormatter.ofPattern(pattern, Locale.ROOT).format(Instant.ofEpochMilli(epochMs).atZone(zone))

fun formatTime(epochMs: Long, zone: ZoneId): String = format(epochMs, zone, "HH:mm")

fun formatDate(epochMs: Long, zone: ZoneId): String = format(epochMs, zone, "dd.MM.yyyy")

/** Папка дня: yyyy-MM-dd. */
fun dayKey(epochMs: Long, zone: ZoneId): String = format(epochMs, zone, "yyyy-MM-dd")

fun recordingFileName(kind: String, epochMs: Long, zone: ZoneId): String =
    "${kind}_${format(epochMs, zone, "yyyyMMdd_HHmmss")}.${extensionFor(kind)}"

fun recordedAtIso(epochMs: Long, zone: ZoneId): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(epochMs).atZone(zone).withNano(0))

fun humanBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> String.format(Locale.ROOT, "%.1f КБ", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f МБ", bytes / (1024.0 * 1024.0))
}
