/*
 * Handle to a recording in progress, with its file name, state flags and a stop request.
 */
package com.zalretro.zapis.ui.video

interface ActiveRecording {

    val fileName: String

    val persistent: Boolean

    val finalized: Boolean

    fun requestStop()
}
