/*
 * Holds the voice recorder's UI state in one StateFlow; each call replaces the whole VoiceUi, so
 * recording, message and error never coexist, and clearMessage leaves live recording untouched.
 */
package com.zalretro.zapis.media

import kotlinx.coroutines.flow.MutableStateFlow

object VoiceSession {
    val state = MutableStateFlow(VoiceUi())

    fun recording(elapsedMs: Long, amplitudes: List<Int>) {
        state.value = VoiceUi(recording = true, elapsedMs = elapsedMs, amplitudes = amplitudes)
    }

    fun saved(title: String) {
        state.value = VoiceUi(message = "Сохранено: $title")
    }

    fun error(text: String) {
        state.value = VoiceUi(error = text)
    }

    fun clearMessage() {
        if (!state.value.recording) state.value = VoiceUi()
    }
}
