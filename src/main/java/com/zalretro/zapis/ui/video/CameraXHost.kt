/*
 * Runs video capture on CameraX behind CameraHost. Callers first set provider, previewView,
 * lifecycleOwner and outputFile, then call recreate. recreate builds a new VideoCapture for the
 * chosen quality and increments a token. bind and start accept only the latest token, so a stale
 * id can neither bind nor record. start returns a CamRecording whose stop callback stops the
 * current Recording, and a Finalize event clears that recording and reaches onFinalize.
 */
package com.zalretro.zapis.ui.video

import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.zalretro.zapis.diag.AppLog
import com.zalretro.zapis.logic.QualityChoice
import com.zalretro.zapis.logic.StartFailure

import java.io.File

internal class CameraXHost : CameraHost {

    var provider: ProcessCameraProvider? = null

    var previewView: PreviewView? = null

    var lifecycleOwner: LifecycleOwner? = null

    var outputFile: File? = null

    var onFinalize: (VideoRecordEvent.Finalize) -> Unit = {}

    private var capture: VideoCapture<Recorder>? = null

    private var previewUseCase: Preview? = null

    private var active: Recording? = null

    private var quality: QualityChoice = QualityChoice.HD

    /**
     * Incremented on each recreate; bind and start compare the id they are given against this
     * value.
     */
    private var captureToken: Int = 0

    override fun recreate(newQuality: QualityChoice): Int {
        quality = newQuality
        val selected = qualityOf(newQuality)
        // Tries the chosen quality first, then FHD, HD, SD and LOWEST, with distinct removing the
        // repeat. For example, a selected HD gives [HD, FHD, SD, LOWEST]. If none of these is
        // supported, the fallback takes the nearest lower quality, or a higher one when nothing
        // lower exists.
        val selector = QualitySelector.fromOrderedList(
            listOf(selected, Quality.FHD, Quality.HD, Quality.SD, Quality.LOWEST).distinct(),
            FallbackStrategy.lowerQualityOrHigherThan(selected),
        )
        val recorder = Recorder.Builder().setQualitySelector(selector).build()
        capture = VideoCapture.withOutput(recorder)
        // The Preview use case is built only once and reused across recreates; only the
        // VideoCapture is replaced.
        if (previewUseCase == null) previewUseCase = Preview.Builder().build()
        captureToken += 1
        previewView?.context?.let { AppLog.write(it, "ZapisVideo", "recreate VideoCapture quality=$newQuality id=$captureToken") }
        return captureToken
    }

    override fun unbindAll() {
        // Unbinds only when previewView has a context, because the call sits inside that block. It
        // does not stop an active Recording first.
        previewView?.context?.let {
            AppLog.write(it, "ZapisVideo", "unbindAll without Recording.stop")
            provider?.unbindAll()
        }
    }

    override fun bind(lens: Int, captureId: Int): Result<Unit> {
        val p = provider ?: return Result.failure(IllegalStateException("Камера не готова"))
        val lifecycle = lifecycleOwner ?: return Result.failure(IllegalStateException("Экран закрыт"))
        val view = previewView ?: return Result.failure(IllegalStateException("Нет превью"))
        val cap = capture
        val preview = previewUseCase
        // An id from before the latest recreate fails here. For example, id 2 fails once recreate
        // has moved the token to 3.
        if (captureId != captureToken || cap == null || preview == null) {
            return Result.failure(IllegalStateException("VideoCapture пересоздан"))
        }
        return try {
            preview.setSurfaceProvider(view.surfaceProvider)
            val selector = CameraSelector.Builder().requireLensFacing(lens).build()
            // Binds preview and capture together to the lifecycle owner. Any exception is logged
            // and returned as a failure instead of being thrown.
            p.bindToLifecycle(lifecycle, selector, preview, cap)
            AppLog.write(view.context, "ZapisVideo", "bound lens=$lens capture=$captureId quality=$quality")
            Result.success(Unit)
        } catch (e: Exception) {
            AppLog.write(view.context, "ZapisVideo", "bind failed lens=$lens quality=$quality", e)
            Result.failure(e)
        }
    }

    override fun start(captureId: Int, fileName: String, audio: Boolean, persistent: Boolean): StartAttemptResult {
        val cap = capture
            ?: return StartAttemptResult.Failed(StartFailure.OTHER, "Нет VideoCapture")
        val file = outputFile
            ?: return StartAttemptResult.Failed(StartFailure.OTHER, "Нет файла")
        val view = previewView
            ?: return StartAttemptResult.Failed(StartFailure.OTHER, "Нет превью")
        // The output file must carry the requested name and the id must be current, otherwise a
        // start from an outdated setup is refused.
        if (file.name != fileName || captureId != captureToken) {
            return StartAttemptResult.Failed(StartFailure.OTHER, "Файл записи не совпал")
        }
        return try {
            // Removes an empty leftover file with the same name before recording into it.
            if (file.exists() && file.length() == 0L) file.delete()
            val options = FileOutputOptions.Builder(file).build()
            var pending = cap.output.prepareRecording(view.context, options)
            if (audio) pending = pending.withAudioEnabled()
            if (persistent) pending = pending.asPersistentRecording()

            val rec = CamRecording(fileName, persistent)
            // The event listener captures these flags, so they persist across its calls for this
            // one attempt.
            var sawStart = false
            var retried = false
            // Events arrive on the main executor. The returned Recording is kept in active so that
            // rec.onStop can stop it.
            active = pending.start(ContextCompat.getMainExecutor(view.context)) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        sawStart = true
                        AppLog.write(view.context, "ZapisVideo", "VideoRecordEvent.Start file=$fileName persistent=$persistent")
                    }
                    is VideoRecordEvent.Finalize -> {
                        // A persistent recording that fails before it ever started is retried once without persistence.
                        val immediate = persistent && !sawStart && !retried && event.hasError()
                        AppLog.write(view.context, "ZapisVideo", "Finalize immediate=$immediate error=${event.error}", event.cause)
                        if (immediate) {
                            retried = true
                            rec.persistent = false
                            file.delete()
                            // When the retry succeeds, this Finalize is not forwarded. By then
                            // active holds the retried Recording, which rec.onStop reaches through
                            // the field, and rec, which the controller holds, is marked finalized
                            // together with the retried handle.
                            val retry = start(captureId, fileName, audio, persistent = false)
                            if (retry is StartAttemptResult.Started) {
                                (retry.recording as CamRecording).onFinalized = rec::markFinalized
                                AppLog.write(view.context, "ZapisVideo", "повтор без persistent после немедленного Finalize")
                                return@start
                            }
                        }
                        // Any other Finalize, or a failed retry, marks the handle finalized,
                        // clears active and passes the event to onFinalize.
                        rec.markFinalized()
                        active = null
                        onFinalize(event)
                    }
                    else -> Unit
                }
            }
            // Reads active when called rather than when set, so it stops whichever Recording is
            // current at that moment.
            rec.onStop = {
                active?.stop()
            }
            AppLog.write(view.context, "ZapisVideo", "start requested audio=$audio persistent=$persistent quality=$quality")
            StartAttemptResult.Started(rec)
        } catch (e: Exception) {
            // A SecurityException or a message mentioning audio counts as AUDIO. Otherwise a
            // persistent attempt counts as PERSISTENT, and everything else as OTHER.
            val kind = when {
                e is SecurityException -> StartFailure.AUDIO
                e.message?.contains("audio", ignoreCase = true) == true -> StartFailure.AUDIO
                persistent -> StartFailure.PERSISTENT
                else -> StartFailure.OTHER
            }
            AppLog.write(view.context, "ZapisVideo", "start failed kind=$kind", e)
            // Uses the failure kind's name as the message when the exception has none.
            StartAttemptResult.Failed(kind, e.message ?: kind.name)
        }
    }
}
