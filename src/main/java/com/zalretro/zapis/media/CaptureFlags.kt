/*
 * Combines the voice session state with the video flag to tell whether any audio or video capture
 * is running.
 */
package com.zalretro.zapis.media

import kotlinx.coroutines.flow.MutableStateFlow

/** Reports whether any capture is in progress. */
object CaptureFlags {
    /** Set while video capture is running. */
    val videoRecording = MutableStateFlow(false)

    fun anyActive(): Boolean {
        return VoiceSession.state.value.recording || videoRecording.value
    }
}
