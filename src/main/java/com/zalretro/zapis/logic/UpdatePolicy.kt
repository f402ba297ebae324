/*
 * Decides when to check for updates and when to hold an install: forced, never checked or at least
 * six hours elapsed.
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
