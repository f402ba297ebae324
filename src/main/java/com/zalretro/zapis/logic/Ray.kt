package com.zalretro.zapis.logic

/** World-space ray. */
data class Ray(val origin: Vec3, val direction: Vec3)
