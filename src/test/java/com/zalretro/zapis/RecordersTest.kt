/*
 * Robolectric tests of the voice recorder, the video recorder and the ladder of start plans behind
 * video start-up. The voice tests drive the real MainActivity through Screen. They hand the
 * intents it started to a VoiceRecordService built by Robolectric, then read the shared
 * VoiceSession state. The video tests run VideoRecordController against the Host fake: its refusal
 * function decides which StartPlan fails, and its tried list records the order in which plans were
 * attempted. planLadderRules calls startPlans and nextPlanAfter directly.
 */
package com.zalretro.zapis

import android.Manifest
import android.content.ContextWrapper
import android.content.Intent
import com.zalretro.zapis.logic.CameraLenses
import com.zalretro.zapis.logic.QualityChoice
import com.zalretro.zapis.logic.StartFailure
import com.zalretro.zapis.logic.StartPlan
import com.zalretro.zapis.logic.nextPlanAfter
import com.zalretro.zapis.logic.startPlans
import com.zalretro.zapis.media.VoiceRecordService
import com.zalretro.zapis.media.VoiceSession
import com.zalretro.zapis.media.VoiceUi
import com.zalretro.zapis.ui.video.ActiveRecording
import com.zalretro.zapis.ui.video.CameraHost
import com.zalretro.zapis.ui.video.StartAttemptResult
import com.zalretro.zapis.ui.video.SwitchStatus
import com.zalretro.zapis.ui.video.VideoRecordController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordersTest {
    @Test
    fun voiceStartsInTheForegroundFromTheNotificationExtraAndStopSavesTheFile() {
        // VoiceSession state outlives a single test, so it is reset before the screen reads it.
        VoiceSession.state.value = VoiceUi()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val screen = Screen(mapOf("open" to "voice"))
        assertTrue("Одно нажатие — запись" in screen.texts())

        screen.click("ЗАПИСЬ")
        val start = shadowOf(app).nextStartedService
        assertEquals(VoiceRecordService.ACTION_START, start.action)
        // The start intent the screen sent is delivered by hand, with create() followed by
        // startCommand and startId 1, as the system would deliver it.
        val service = Robolectric.buildService(VoiceRecordService::class.java, start).create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        val note = shadow.lastForegroundNotification!!
        assertEquals("Стоп", note.actions.single().title)
        // The notification's tap intent carries open=voice, the same extra this test used to open
        // the voice screen.
        assertEquals("voice", shadowOf(note.contentIntent).savedIntent.getStringExtra("open"))
        assertTrue(VoiceSession.state.value.recording)
        // Idling lets the screen pick up the new recording state before its label is read.
        screen.idle()
        assertTrue("СТОП" in screen.texts())

        // The host's recorder writes nothing; these bytes stand for what it would have written.
        (VoiceRecordService::class.java.getDeclaredField("output").apply { isAccessible = true }.get(service.get()) as File)
            .writeText("AAC")
        screen.click("СТОП")
        val stop = shadowOf(app).nextStartedService
        assertEquals(VoiceRecordService.ACTION_STOP, stop.action)
        // The stop intent goes to the same service instance with startId 2. Afterwards it must
        // have left the foreground and stopped itself.
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadow.isForegroundStopped)
        assertTrue(shadow.isStoppedBySelf)
        // single() also fails if the stop registered more than one recording.
        val rec = app.repository.list().single()
        assertEquals("voice" to "AAC", rec.kind to app.repository.fileOf(rec).readText())
        assertEquals("Сохранено: ${rec.title}", VoiceSession.state.value.message)
    }

    @Test
    fun voiceWithoutTheMicrophoneIsNotStartedAsAForegroundService() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        var foreground = false
        // The wrapper flags any call to startForegroundService. The service still shows up as
        // started, so without the microphone it must have been started some other way.
        VoiceRecordService.start(object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = super.startForegroundService(service).also { foreground = true }
        })
        val service = Robolectric.buildService(VoiceRecordService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertFalse(foreground)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("Нет доступа к микрофону", VoiceSession.state.value.error)
    }

    @Test
    fun videoScreenSaysWhenTheCameraDoesNotOpen() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // In this environment the camera never opens, so the video screen must end up showing its
        // failure message.
        val screen = Screen(mapOf("route" to Routes.Video))
        val noCamera = "Камера не открылась. Закройте другие приложения, которые её занимают."
        // The failure arrives asynchronously, so the test polls up to 100 times, 20 ms apart,
        // idling the looper each time.
        repeat(100) { if (noCamera !in screen.texts()) { Thread.sleep(20); screen.idle() } }
        assertTrue(screen.texts().toString(), noCamera in screen.texts())
    }

    /** A camera that refuses what [refuse] names and records the plans that it was asked for. */
    private class Host(val lenses: Set<Int>, val refuse: (StartPlan) -> StartFailure?) : CameraHost {
        /**
         * Every plan passed to start, in call order, whether refused or not.
         */
        val tried = mutableListOf<StartPlan>()
        /**
         * Lenses that bound successfully, in order.
         */
        val bound = mutableListOf<Int>()
        /** Set, a bind ends the recordings, as a camera that loses its recording on a rebind. */
        var endOnBind = false
        /**
         * What each started recording reports as finalized. Every successful bind resets it to
         * endOnBind.
         */
        private var ended = false
        /**
         * The quality given to the last recreate. start builds its StartPlan from it.
         */
        private var quality = QualityChoice.entries.first()
        private var id = 0
        /**
         * Each recreate hands out a new capture id: 1, 2, 3 and so on.
         */
        override fun recreate(quality: QualityChoice): Int { this.quality = quality; return ++id }
        override fun bind(lens: Int, captureId: Int): Result<Unit> =
            if (lens in lenses) Result.success(Unit).also { bound += lens; ended = endOnBind } else Result.failure(IllegalStateException("no lens $lens"))
        override fun unbindAll() = Unit
        override fun start(captureId: Int, fileName: String, audio: Boolean, persistent: Boolean): StartAttemptResult {
            val plan = StartPlan(quality, audio, persistent).also { tried += it }
            // When refuse returns null the start succeeds. The recording's finalized reads ended
            // live, so a later bind can end it.
            val failure = refuse(plan) ?: return StartAttemptResult.Started(object : ActiveRecording {
                override val fileName = fileName
                override val persistent = persistent
                override val finalized get() = ended
                override fun requestStop() = Unit
            })
            // The failure's name doubles as the error message.
            return StartAttemptResult.Failed(failure, failure.name)
        }
    }

    @Test
    fun videoFallsBackInPlanOrderAndSwitchesLensesOnlyWhereAllowed() {
        // Any plan with audio is refused as AUDIO, any other persistent plan as PERSISTENT, and
        // the rest succeed. With wantAudio true this forces exactly three attempts.
        val host = Host(setOf(CameraLenses.BACK, CameraLenses.FRONT)) { plan ->
            when { plan.audio -> StartFailure.AUDIO; plan.persistent -> StartFailure.PERSISTENT; else -> null }
        }
        val controller = VideoRecordController(host)
        assertTrue(controller.prepare(CameraLenses.BACK))
        val result = controller.start("v.mp4", wantAudio = true)
        val first = startPlans(true).first()
        val second = nextPlanAfter(first, StartFailure.AUDIO, true)!!
        // The expected order: the first plan, the step after an AUDIO failure, then the step after
        // a PERSISTENT failure.
        assertEquals(listOf(first, second, nextPlanAfter(second, StartFailure.PERSISTENT, true)), host.tried)
        assertTrue(result.ok && !result.audio && !result.persistent)
        // Switching lenses while a non-persistent recording runs is refused with NotPersistent.
        assertEquals(SwitchStatus.NotPersistent, controller.switchCamera(hasBack = true, hasFront = true).status)

        // No recording is running, and this host can bind only the back lens.
        val idle = VideoRecordController(Host(setOf(CameraLenses.BACK)) { null })
        idle.prepare(CameraLenses.BACK)
        assertEquals(SwitchStatus.SingleCamera, idle.switchCamera(hasBack = true, hasFront = false).status)
        // A front camera is reported but cannot be bound, so the switch fails and the lens stays
        // on the back.
        val refused = idle.switchCamera(hasBack = true, hasFront = true)
        assertEquals(SwitchStatus.BindFailed to CameraLenses.BACK, refused.status to refused.lens)

        val both = Host(setOf(CameraLenses.BACK, CameraLenses.FRONT)) { null }
        val free = VideoRecordController(both)
        free.prepare(CameraLenses.BACK)
        assertEquals(SwitchStatus.Switched, free.switchCamera(hasBack = true, hasFront = true).status)
        assertEquals(CameraLenses.FRONT to CameraLenses.FRONT, free.lens to both.bound.last())

        // Nothing is refused now, so the first no-audio plan succeeds and is persistent.
        assertTrue(free.start("v.mp4", wantAudio = false).persistent)
        // From here on each bind marks the running recording as finalized.
        both.endOnBind = true
        val lost = free.switchCamera(hasBack = true, hasFront = true)
        // The switch to the back lens binds, but the recording has ended, so the result is
        // RecordingLost. The controller's lens still follows the new bind.
        assertEquals(SwitchStatus.RecordingLost to CameraLenses.BACK, lost.status to both.bound.last())
        assertEquals(CameraLenses.BACK, free.lens)
    }

    @Test
    fun planLadderRules() {
        val plans = startPlans(wantAudio = false)
        // Without audio the ladder has two plans per quality, persistent and not.
        assertEquals(QualityChoice.entries.size * 2, plans.size)
        assertFalse(plans.any { it.audio })
        val last = plans.last()
        // A failure on the last plan leaves nothing further to try.
        assertNull(nextPlanAfter(last, StartFailure.OTHER, false))
        // A plan with audio on is not in the no-audio ladder; after it, the ladder starts again at
        // its first plan.
        assertEquals(plans.first(), nextPlanAfter(StartPlan(last.quality, audio = true, persistent = true), StartFailure.OTHER, false))
        // A BIND failure moves to the next plan in ladder order.
        assertEquals(plans[2], nextPlanAfter(plans[1], StartFailure.BIND, false))
    }
}
