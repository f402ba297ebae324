/*
 * Robolectric tests of the update check, the install offer and the app log. The check test serves
 * release data and APK bytes from a MockWebServer and sets the signing certificate of the
 * installed app and of the downloaded archive through Robolectric shadows. It then walks the check
 * through a rejected token, an equal version, a bad hash, a foreign signature and success. The
 * install test writes the pending APK and its UpdatePrefs entry directly, then calls
 * UpdateInstaller.offer during a voice recording and after it. The log test checks the crash
 * handler.
 */
package com.zalretro.zapis

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.zalretro.zapis.data.ServerSettings
import com.zalretro.zapis.data.SettingsStore
import com.zalretro.zapis.diag.AppLog
import com.zalretro.zapis.media.VoiceSession
import com.zalretro.zapis.media.VoiceUi
import com.zalretro.zapis.update.UpdateCenter
import com.zalretro.zapis.update.UpdateInstaller
import com.zalretro.zapis.update.UpdatePrefs
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.ByteString.Companion.encodeUtf8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apk = "NEW-APK-BYTES"
    private val pendingFile get() = File(app.filesDir, "updates/pending.apk")

    @Before
    fun setUp() {
        testWorkManager()
        UpdateCenter.status.value = null
        UpdateCenter.setPending(false)
        VoiceSession.state.value = VoiceUi()
    }

    /**
     * By default sha is the SHA-256 of the APK bytes, so the download verifies. The JSON also
     * carries a key the check does not use.
     */
    private fun release(code: Int, sha: String = apk.encodeUtf8().sha256().hex()) = MockResponse.Builder()
        .body("""{"versionCode":$code,"versionName":"0.$code","sha256":"$sha","size":${apk.length},"notes":"Новое","extra":1}""")
        .build()

    /**
     * Gives the package a SigningInfo holding one certificate made from the bytes of cert.
     */
    private fun signedBy(info: PackageInfo, cert: String) = info.apply {
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature(cert.encodeUtf8().hex())))
    }

    /** Presses "check" in Settings, runs the queued check and returns the status shown. */
    private fun Screen.check(): String {
        click("Проверить обновление")
        // The button only queues the check, so the unique work zapis-update is run to completion
        // here.
        runWork("zapis-update")
        idle()
        // The status in UpdateCenter must also be visible on the screen.
        return UpdateCenter.status.value!!.also { assertTrue(it in texts()) }
    }

    @Test
    fun updateCheckAgainstTheServer() {
        MockWebServer().use { server ->
            server.start()
            SettingsStore(app).save(ServerSettings(server.url("/").toString(), "secret", false))
            val pm = shadowOf(app.packageManager)
            // The installed app is signed "ours" and the archive at the pending path "theirs", so
            // the first full download fails the signature check.
            signedBy(pm.getInternalMutablePackageInfo(app.packageName), "ours")
            pm.setPackageArchiveInfo(pendingFile.path, signedBy(PackageInfo(), "theirs"))
            val screen = Screen(mapOf("route" to Routes.Settings))

            server.enqueue(MockResponse.Builder().code(401).build())
            assertEquals("Сервер не принял токен", screen.check())
            // Release 15 is not newer than the installed app.
            server.enqueue(release(15))
            assertEquals("Установлена последняя версия", screen.check())
            // Each download takes two responses, the release data and then the APK. Here the hash
            // "00" cannot match the bytes.
            server.enqueue(release(16, sha = "00"))
            server.enqueue(MockResponse.Builder().body(apk).build())
            assertEquals("Файл обновления повреждён", screen.check())
            server.enqueue(release(16))
            server.enqueue(MockResponse.Builder().body(apk).build())
            assertEquals("Подпись обновления не совпадает с этим приложением", screen.check())
            // An APK that fails the signature check is not kept.
            assertFalse(pendingFile.exists())

            // Matching certificates and permission to install let the next check succeed.
            pm.setPackageArchiveInfo(pendingFile.path, signedBy(PackageInfo(), "ours"))
            pm.setCanRequestPackageInstalls(true)
            server.enqueue(release(16))
            server.enqueue(MockResponse.Builder().body(apk).build())
            assertEquals("Доступна версия 0.16. Новое", screen.check())
            assertEquals(apk, pendingFile.readText())
            // Draining every request leaves the last one: the APK download for version 16, sent
            // with the bearer token.
            val last = List(server.requestCount) { server.takeRequest() }.last()
            assertEquals("/app/apk/16" to "Bearer secret", last.url.encodedPath to last.headers["Authorization"])
            assertTrue("Установить обновление" in screen.texts())
        }
    }

    @Test
    fun installOfferWaitsForRecordingAndOpensTheInstaller() {
        pendingFile.parentFile!!.mkdirs()
        pendingFile.writeText(apk)
        UpdatePrefs(app).setPending(pendingFile.path, 16, "0.16", "Новое")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Marks a voice recording as running.
        VoiceSession.recording(1_000, emptyList())
        // While recording, the offer only sets a status and starts no installer.
        UpdateInstaller.offer(app, silentCheck = true)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Обновление установится после записи", UpdateCenter.status.value)

        VoiceSession.state.value = VoiceUi()
        // Once recording ends, the offer opens the package installer on the APK.
        UpdateInstaller.offer(app, silentCheck = true)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        pendingFile.delete()
        // With the APK file gone, the offer clears the stored pending update and the pending flag.
        UpdateInstaller.offer(app, silentCheck = false)
        assertNull(UpdatePrefs(app).pendingPath())
        assertFalse(UpdateCenter.pending.value)
    }

    @Test
    fun crashesAndLinesLandInTheLogThatSettingsShares() {
        val screen = Screen(mapOf("route" to Routes.Settings))
        screen.click("Отправить журнал разработчику")
        // Before anything is logged, sharing only shows a toast saying the log is empty.
        assertEquals("Журнал пока пуст", ShadowToast.getTextOfLatestToast())

        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Throwable? = null
        // The handler in place before AppLog's catches what AppLog's handler passes on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        try {
            AppLog.installCrashHandler(app)
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, handed)
        } finally {
            // Puts back the process-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        AppLog.write(app, "Test", "hello")
        val log = File(app.filesDir, "logs/app.log").readText()
        assertTrue(log, "java.lang.IllegalStateException: boom" in log && "Test: hello" in log)

        screen.click("Отправить журнал разработчику")
        // Sharing the log opens a chooser around a plain-text send intent.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
    }
}
