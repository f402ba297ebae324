/*
 * Compose disposal result that asks the controller to stop an unfinalized recording, then clears
 * the global video-recording flag.
 */
package com.zalretro.zapis.ui.video

import androidx.compose.runtime.DisposableEffectResult
import com.zalretro.zapis.media.CaptureFlags

/**
 * Уход с экрана видеозаписи: остановить идущую запись и снять признак съёмки.
 */
class VideoScreenDisposable(private val controller: VideoRecordController) : DisposableEffectResult {
    override fun dispose() {
        controller.stop()
        CaptureFlags.videoRecording.value = false
    }
}
