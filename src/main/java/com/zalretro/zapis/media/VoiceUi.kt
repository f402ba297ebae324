/*
 * Immutable snapshot of voice recording progress, waveform levels and outcome text.
 */
package com.zalretro.zapis.media

data class VoiceUi(
    val recording: Boolean = false,
    val elapsedMs: Long = 0,
    val amplitudes: List<Int> = emptyList(),
    val message: String? = null,
    val error: String? = null,
)
