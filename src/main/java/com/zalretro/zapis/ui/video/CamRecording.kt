/*
 * Implements the recording handle with a stop callback that CameraXHost sets. Once the handle is
 * marked finalized, requestStop does nothing.
 */
package com.zalretro.zapis.ui.video

internal class CamRecording(

    override val fileName: String,

    override var persistent: Boolean,

) : ActiveRecording {

    override var finalized: Boolean = false

    var onStop: (() -> Unit)? = null

    /** Runs when this handle is marked finalized. */
    var onFinalized: (() -> Unit)? = null

    override fun requestStop() {
        if (finalized) return
        onStop?.invoke()
    }

    fun markFinalized() {
        finalized = true
        onFinalized?.invoke()
    }
}
