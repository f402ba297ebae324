package com.zalretro.zapis.logic

/** Надпись поверх картинки 3D-вида в МИРОВЫХ координатах. */
data class WorldLabel(
    val position: Vec3,
    val text: String,
    /** Цвет. */
    val color: Int,
    /** Ширина; 0 — по умолчанию. */
    val width: Float = 0f,
    /** Высота; 0 — по умолчанию. */
    val height: Float = 0f,
)
