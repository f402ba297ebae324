/*
 * Robolectric tests of the recordings list, the index file on disk, the detail screen, the server
 * settings form and the upload worker. Each test runs testWorkManager first so queued jobs run
 * synchronously, creates recordings with saved, and drives MainActivity through Screen by visible
 * labels. The upload test points SettingsStore at a MockWebServer, runs the unique work named
 * upload-<id> with runWork, and checks both the multipart body and the upload state stored on the
 * recording.
 */
package com.zalretro.zapis

import android.content.Intent
import com.zalretro.zapis.data.ServerSettings
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.logic.formatDate
import com.zalretro.zapis.logic.formatTime
import com.zalretro.zapis.upload.enqueueUpload
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    @Before
    fun setUp() = testWorkManager()

    @Test
    fun homeListsRecordingsByDaySearchesAndOpensOne() {
        val rec = saved("voice")
        val zone = ZoneId.systemDefault()
        val screen = Screen()
        // The list shows a day heading and the title, both formatted in the system zone.
        assertTrue(screen.texts().containsAll(listOf(formatDate(rec.createdAtEpochMs, zone), rec.title)))
        screen.type("Поиск записей", "zzz")
        assertTrue("Ничего не найдено по «zzz»" in screen.texts())
        screen.click("Сбросить поиск")
        // The time line of the row opens the recording's detail screen, which says the file is
        // only on the phone.
        screen.click(formatTime(rec.createdAtEpochMs, zone))
        assertTrue("Только на телефоне" in screen.texts())
    }

    @Test
    fun anUnreadableIndexIsKeptWhenTheNextRecordingIsRegistered() {
        saved("voice")
        val index = File(app.filesDir, "recordings.json")
        // Cutting the last five characters leaves JSON that cannot be parsed.
        val broken = index.readText().dropLast(5)
        index.writeText(broken)
        val rec = saved("video")
        assertEquals(listOf(rec), app.repository.list())
        // The old index is not lost: it is set aside unchanged in a file ending in .bad, and the
        // new index holds only the new recording.
        assertEquals(listOf(broken), app.filesDir.listFiles()!!.filter { it.name.endsWith(".bad") }.map { it.readText() })
    }

    @Test
    fun detailUploadsSharesAndDeletesAfterConfirming() {
        val rec = saved("voice")
        val screen = Screen(mapOf("route" to Routes.detail(rec.id)))
        screen.click("Отправить на сервер")
        // No server is configured, so the upload fails at once and the error is stored on the
        // recording.
        assertEquals("Укажите адрес сервера и токен в настройках", app.repository.get(rec.id)!!.uploadError)
        assertTrue("Не отправилось" in screen.texts())

        screen.click("Поделиться")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing goes through a chooser that wraps an ACTION_SEND intent with an audio MIME type
        // for a voice recording.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.type!!.startsWith("audio/"))

        screen.click("Удалить")
        assertTrue("Удалить запись?" in screen.texts())
        // This second tap lands on the dialog's button, because Screen looks at dialog nodes
        // before the activity's own nodes.
        screen.click("Удалить")
        assertNull(app.repository.get(rec.id))
        assertFalse(app.repository.fileOf(rec).exists())
        assertTrue("Записей пока нет" in screen.texts())
    }

    @Test
    fun settingsRejectABadAddressAndAutoUploadWithoutTokenThenSave() {
        val screen = Screen(mapOf("route" to Routes.Settings))
        screen.type("Адрес сервера", "ftp://h")
        screen.click("Сохранить")
        assertTrue("Адрес должен начинаться с https:// или http://" in screen.texts())
        screen.type("Адрес сервера", "https://h.example")
        // The first switch on the screen turns auto-upload on, which also requires a token.
        screen.toggle()
        screen.click("Сохранить")
        assertTrue("Для автоотправки нужны адрес и токен" in screen.texts())
        // The spaces around the token are trimmed on save, as the stored "t1" below shows.
        screen.type("Токен", " t1 ")
        screen.click("Сохранить")
        assertTrue("Сохранено на этом телефоне" in screen.texts())
        assertEquals(ServerSettings("https://h.example", "t1", true), SettingsStore(app).get())
    }

    @Test
    fun uploadWorkerSendsTheFormAndMarksTheRecording() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().code(200).body("{}").build())
            server.enqueue(MockResponse.Builder().code(401).build())
            server.start()
            SettingsStore(app).save(ServerSettings(server.url("/").toString(), "secret", false))
            val rec = saved("voice", "VOICE-BYTES", durationMs = 5_000)

            enqueueUpload(app, rec.id, manual = true)
            // Queuing alone marks the recording pending, before the worker runs.
            assertEquals("pending", app.repository.get(rec.id)!!.uploadState)
            runWork("upload-${rec.id}")
            val request = server.takeRequest()
            assertEquals("/api/upload", request.url.encodedPath)
            assertEquals("Bearer secret", request.headers["Authorization"])
            val body = request.body!!.utf8()
            // Each form field is found by substring in the raw multipart text: the field name's
            // closing quote, a blank CRLF line, then the value.
            for (part in listOf("kind\"\r\n\r\nvoice", "title\"\r\n\r\n${rec.title}", "duration_ms\"\r\n\r\n5000",
                "filename=\"${rec.fileName}\"", "VOICE-BYTES", "recorded_at\"")) {
                assertTrue(part, part in body)
            }
            assertEquals("uploaded", app.repository.get(rec.id)!!.uploadState)

            // The second run is answered with 401, so the recording ends up failed with the token
            // error.
            enqueueUpload(app, rec.id, manual = true)
            runWork("upload-${rec.id}")
            assertEquals("failed", app.repository.get(rec.id)!!.uploadState)
            assertEquals("Сервер не принял токен", app.repository.get(rec.id)!!.uploadError)
        }
    }
}
