package com.zalretro.zapis.logic

/** Lens choice for video, in CameraX's LENS_FACING numbers: back is 1, front is 0. */
object CameraLenses {
    const val FRONT = 0
    const val BACK = 1

    /** Switching needs both a back and a front camera. */
    fun canSwitch(hasBack: Boolean, hasFront: Boolean): Boolean = hasBack && hasFront

    fun other(lens: Int): Int = if (lens == BACK) FRONT else BACK
}
