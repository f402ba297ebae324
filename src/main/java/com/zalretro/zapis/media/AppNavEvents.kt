/*
 * Shared mutable state flows holding a voice-open flag and an optional route string.
 */
package com.zalretro.zapis.media

import kotlinx.coroutines.flow.MutableStateFlow

/** Pending navigation requests. */
object AppNavEvents {
    val openVoice = MutableStateFlow(false)
    val openRoute = MutableStateFlow<String?>(null)
}
