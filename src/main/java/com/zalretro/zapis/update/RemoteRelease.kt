package com.zalretro.zapis.update

import kotlinx.serialization.Serializable

/** The server's answer to GET /app/latest: the newest build and how to verify its APK. */
@Serializable
data class RemoteRelease(
    val versionCode: Int,
    val versionName: String,
    val sha256: String,
    val size: Long = 0,
    val notes: String = "",
)
