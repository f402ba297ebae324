package com.zalretro.zapis

import com.zalretro.zapis.logic.Aabb
import com.zalretro.zapis.logic.CameraLenses
import com.zalretro.zapis.logic.Vec3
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
}
