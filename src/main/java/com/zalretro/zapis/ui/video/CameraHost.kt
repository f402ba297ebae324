/*
 * Camera abstraction: recreate returns an integer id, and bind and start take that id back.
 */
package com.zalretro.zapis.ui.video

import com.zalretro.zapis.logic.QualityChoice

interface CameraHost {

    fun recreate(quality: QualityChoice): Int

    fun bind(lens: Int, captureId: Int): Result<Unit>

    fun unbindAll()

    fun start(captureId: Int, fileName: String, audio: Boolean, persistent: Boolean): StartAttemptResult
}
