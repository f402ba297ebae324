/*
 * Turns a date into a 1-based day count from a fixed start. The start date itself gives 0 + 1 = 1.
 * The day before gives -1 + 1 = 0, which is raised to 1.
 */
package com.zalretro.zapis.logic

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Day numbering relative to a fixed start date: [start] is day 1, and so on.
 * The math is a pure function, testable with any "today".
 */
object ProjectCalendar {

    /** Day 1 — 15.12.2026. */
    val start: LocalDate = LocalDate.of(2026, 12, 15)

    /**
     * dayNumber does not cap its result at this count.
     */
    const val TOTAL_DAYS = 4383

    /** Day number for [today]; values below 1 (before [start]) are clamped to day 1. */
    fun dayNumber(today: LocalDate, start: LocalDate = this.start): Int =
        (ChronoUnit.DAYS.between(start, today).toInt() + 1).coerceAtLeast(1)
}
