package com.zalretro.zapis.update

import kotlinx.coroutines.flow.MutableStateFlow

/** The update check's live state for the screens: the last status line and whether an APK waits. */
object UpdateCenter {
    val status = MutableStateFlow<String?>(null)
    val pending = MutableStateFlow(false)

    fun setPending(value: Boolean) {
        pending.value = value
    }
}
