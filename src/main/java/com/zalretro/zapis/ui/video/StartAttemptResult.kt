/*
 * Result of one start attempt: the started recording, or a failure kind with a message.
 */
package com.zalretro.zapis.ui.video

import com.zalretro.zapis.logic.StartFailure

sealed class StartAttemptResult {
    data class Started(val recording: ActiveRecording) : StartAttemptResult()
    data class Failed(val kind: StartFailure, val message: String) : StartAttemptResult()
}
