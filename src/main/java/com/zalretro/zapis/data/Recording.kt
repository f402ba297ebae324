/*
 * Stores one saved recording in serializable form; because the last three fields have defaults,
 * data lacking them still decodes.
 */
package com.zalretro.zapis.data

import kotlinx.serialization.Serializable

@Serializable
data class Recording(
    val id: String,
    val kind: String,
    val title: String,
    val fileName: String,
    val relativePath: String,
    val createdAtEpochMs: Long,
    val durationMs: Long? = null,
    val uploadState: String = "none",
    val uploadError: String? = null,
)
