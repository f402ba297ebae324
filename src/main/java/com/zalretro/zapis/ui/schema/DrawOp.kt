/*
 * Immutable vector drawing operations in canvas pixels: freehand strokes, straight lines with an
 * optional arrowhead, rectangles, ovals and text labels. Shapes keep their start and end corners
 * as given, so a corner can be in any order.
 */
package com.zalretro.zapis.ui.schema

/** Неизменяемая векторная операция (координаты в пикселях холста). */
sealed class DrawOp {
    /** Мазок карандаша или ластика. [erase] — стирание (рисуется белым). */
    data class Free(val points: List<Pair<Float, Float>>, val color: Int, val width: Float, val erase: Boolean) : DrawOp()
    data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val color: Int, val width: Float, val arrow: Boolean) : DrawOp()
    data class Rect(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val color: Int, val width: Float) : DrawOp()
    data class Oval(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val color: Int, val width: Float) : DrawOp()
    data class Label(val x: Float, val y: Float, val text: String, val color: Int) : DrawOp()
}
