package com.zalretro.zapis.ui.video

/** Итог смены камеры для UI. */
data class SwitchOutcome(
    val status: SwitchStatus,
    val lens: Int,
    val captureId: Int,
    val recording: ActiveRecording?,
    val error: String? = null,
)
