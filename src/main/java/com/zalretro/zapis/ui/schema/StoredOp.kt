package com.zalretro.zapis.ui.schema

import kotlinx.serialization.Serializable

// Запись одного объекта рисунка для сохранения.
@Serializable
data class StoredOp(
    val type: String,
    val color: Int = 0,
    val width: Float = 0f,
    val erase: Boolean = false,
    val arrow: Boolean = false,
    val points: List<Float> = emptyList(),
    val text: String = "",
)
