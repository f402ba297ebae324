package com.zalretro.zapis.logic

/** Camera state for the 3D scene: orbit parameters plus the walk-mode eye and angles. */
data class SceneCamera(
    val mode: ViewMode,
    val yaw: Float, val pitch: Float, val zoom: Float, val target: Vec3,
    val walkEye: Vec3, val walkYaw: Float, val walkPitch: Float,
)
