package com.zalretro.zapis

import com.zalretro.zapis.logic.Aabb
import com.zalretro.zapis.logic.CameraLenses
import com.zalretro.zapis.logic.UpdatePolicy
import com.zalretro.zapis.logic.Vec3
import com.zalretro.zapis.logic.dayKey
import com.zalretro.zapis.logic.formatDate
import com.zalretro.zapis.logic.formatTime
import com.zalretro.zapis.logic.humanBytes
import com.zalretro.zapis.logic.kindLabel
import com.zalretro.zapis.logic.mimeFor
import com.zalretro.zapis.logic.recordedAtIso
import com.zalretro.zapis.logic.recordingFileName
import com.zalretro.zapis.logic.videoFinalizeText
import com.zalretro.zapis.logic.appApkEndpoint
import com.zalretro.zapis.logic.appLatestEndpoint
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.logic.uploadEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ZapisTest {
    @Test
    fun homeOpensWithItsActionsAndEmptyList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val texts = screenTexts(activity.window.decorView)
        assertTrue(texts.containsAll(listOf("Голос", "Видео", "Схема", "Записей пока нет")))
    }

    @Test
    fun serverAddressesComeFromTheUploadAddress() {
        assertEquals("https://h.example/api/upload", uploadEndpoint(" https://h.example/ "))
        assertEquals("http://h:8080/api/upload", uploadEndpoint("http://h:8080/api/upload"))
        assertNull(uploadEndpoint("ftp://h"))
        assertNull(uploadEndpoint(""))
        assertEquals("https://h/app/latest", appLatestEndpoint("https://h"))
        assertEquals("https://h/app/apk/7", appApkEndpoint("https://h/api/upload", 7))
        assertNull(appApkEndpoint("https://h", 0))
    }

    @Test
    fun clockAndLensRules() {
        assertEquals("01:05", formatClock(65_000))
        assertEquals("61:00", formatClock(3_660_000))
        assertFalse(CameraLenses.canSwitch(hasBack = true, hasFront = false))
        assertEquals(CameraLenses.FRONT, CameraLenses.other(CameraLenses.BACK))
        val box = Aabb(Vec3(-1f, 0f, -1f), Vec3(1f, 2f, 1f))
        assertTrue(Vec3(0f, 1f, 0f) in box)
        assertFalse(Vec3(0f, 3f, 0f) in box)
    }

    @Test
    fun recordingNamesDatesAndSizes() {
        val zone = ZoneId.of("Europe/Moscow")
        val ms = 1_767_214_800_000L // 2025-12-31T21:00:00Z, already 1 January in Moscow
        assertEquals("01.01.2026" to "00:00", formatDate(ms, zone) to formatTime(ms, zone))
        assertEquals("2026-01-01", dayKey(ms, zone))
        assertEquals("voice_20260101_000000.m4a", recordingFileName("voice", ms, zone))
        assertEquals("2026-01-01T00:00:00+03:00", recordedAtIso(ms + 123, zone))
        assertEquals(listOf("1023 Б", "1.5 КБ", "2.0 МБ"), listOf(1023L, 1536L, 2L * 1024 * 1024).map { humanBytes(it) })
        assertEquals("image/png" to "Схема", mimeFor("schema") to kindLabel("schema"))
    }

    @Test
    fun updatePolicyRules() {
        val interval = UpdatePolicy.CHECK_INTERVAL_MS
        assertTrue(UpdatePolicy.shouldCheck(0L, 5L, force = false))
        assertFalse(UpdatePolicy.shouldCheck(1_000L, 1_000L + interval - 1, force = false))
        assertTrue(UpdatePolicy.shouldCheck(1_000L, 1_000L + interval, force = false))
        assertTrue(UpdatePolicy.shouldCheck(1_000L, 1_001L, force = true))
        assertFalse(UpdatePolicy.isNewer(15, 15))
        assertEquals("Не удалось сохранить видео (код 7)", videoFinalizeText(7))
    }
}
