package com.zalretro.zapis.ui.schema

// Текущий инструмент рисования.
enum class Tool { PEN, LINE, ARROW, RECT, CIRCLE, TEXT, ERASER }
