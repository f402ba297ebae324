package com.zalretro.zapis.logic

/** Параметры показа схемы: [zoom] множит автомасштаб (1 = весь план виден целиком),
 *  [panX]/[panY] — сдвиг холста в пикселях экрана. Чистые данные, тестируемо.
 *
 *  Безопасный диапазон значений задаёт [clampTransform]. */
data class SchemaTransform(val zoom: Float = 1f, val panX: Float = 0f, val panY: Float = 0f)
