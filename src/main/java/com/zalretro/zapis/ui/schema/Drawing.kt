/*
 * Turns lists of gesture points into DrawOp values and paints lists of them onto an Android
 * Canvas. opFrom keeps the whole point list for pen and eraser but only the first and last point
 * for shapes, and it sets fixed stroke widths. isTiny flags results that are too small or empty.
 * renderOps paints a white background, then each op in list order, then an optional preview on
 * top. Erasing paints white and does not clear pixels.
 */
package com.zalretro.zapis.ui.schema

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Палитра цветов. */
val palette = listOf(
    0xFF1B2A4A.toInt(),
    0xFFFF6A1A.toInt(),
    0xFF8E96A8.toInt(),
    0xFF1A1A1A.toInt(),
    0xFF2E7D32.toInt(),
)

/** Строит операцию по инструменту и набору точек (px). null — нет точек или инструмент «текст». */
fun opFrom(tool: Tool, color: Int, points: List<Pair<Float, Float>>): DrawOp? {
    // The empty case returns here because first() and last() would throw on an empty list.
    if (points.isEmpty()) return null
    val (sx, sy) = points.first()
    val (ex, ey) = points.last()
    return when (tool) {
        // toList gives the op its own list, so later changes to the caller's buffer do not change
        // the op.
        Tool.PEN -> DrawOp.Free(points.toList(), color, 6f, erase = false)
        // The eraser ignores the chosen colour and draws a 36 px white stroke.
        Tool.ERASER -> DrawOp.Free(points.toList(), Color.WHITE, 36f, erase = true)
        // Shapes use only the endpoints. A drag from (10,10) through other points to (50,40) gives
        // a line from (10,10) to (50,40).
        Tool.LINE -> DrawOp.Line(sx, sy, ex, ey, color, 5f, arrow = false)
        Tool.ARROW -> DrawOp.Line(sx, sy, ex, ey, color, 5f, arrow = true)
        Tool.RECT -> DrawOp.Rect(sx, sy, ex, ey, color, 5f)
        Tool.CIRCLE -> DrawOp.Oval(sx, sy, ex, ey, color, 5f)
        Tool.TEXT -> null
    }
}

/** Слишком маленькая (или пустая) операция? */
fun isTiny(op: DrawOp): Boolean = when (op) {
    is DrawOp.Free -> op.points.isEmpty()
    is DrawOp.Line -> hypot((op.x2 - op.x1).toDouble(), (op.y2 - op.y1).toDouble()) < 8.0
    is DrawOp.Rect -> abs(op.x2 - op.x1) < 8f && abs(op.y2 - op.y1) < 8f
    is DrawOp.Oval -> abs(op.x2 - op.x1) < 8f && abs(op.y2 - op.y1) < 8f
    is DrawOp.Label -> op.text.isBlank()
}

/** Отрисовать операции (+ опциональная превью-операция) на Canvas. */
fun renderOps(canvas: Canvas, ops: List<DrawOp>, preview: DrawOp?, background: Boolean = true) {
    // Passing false leaves the existing canvas content and draws on top of it.
    if (background) canvas.drawColor(Color.WHITE)
    for (op in ops) drawOp(canvas, op)
    // The preview is drawn last, so it appears above every committed op.
    if (preview != null) drawOp(canvas, preview)
}

private fun drawOp(c: Canvas, op: DrawOp) {
    when (op) {
        is DrawOp.Free -> drawFree(c, op)
        is DrawOp.Line -> {
            val p = strokePaint(op.color, op.width)
            c.drawLine(op.x1, op.y1, op.x2, op.y2, p)
            if (op.arrow) drawArrowHead(c, op.x1, op.y1, op.x2, op.y2, p)
        }
        is DrawOp.Rect -> {
            // The corners are sorted first. For example, x1=50 and x2=10 give l=10 and r=50.
            val l = minOf(op.x1, op.x2); val t = minOf(op.y1, op.y2)
            val r = maxOf(op.x1, op.x2); val b = maxOf(op.y1, op.y2)
            c.drawRect(l, t, r, b, strokePaint(op.color, op.width))
        }
        is DrawOp.Oval -> {
            val l = minOf(op.x1, op.x2); val t = minOf(op.y1, op.y2)
            val r = maxOf(op.x1, op.x2); val b = maxOf(op.y1, op.y2)
            c.drawOval(l, t, r, b, strokePaint(op.color, op.width))
        }
        is DrawOp.Label -> {
            // Labels use the default fill style at a fixed 52 px size, and y is the text baseline.
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = op.color; textSize = 52f
            }
            c.drawText(op.text, op.x, op.y, p)
        }
    }
}

private fun drawFree(c: Canvas, op: DrawOp.Free) {
    val p = strokePaint(if (op.erase) Color.WHITE else op.color, op.width)
    // A stroke with one point becomes a filled dot whose diameter is the stroke width. A 6 px pen
    // gives a radius of 3.
    if (op.points.size < 2) {
        val pt = op.points.firstOrNull() ?: return
        p.style = Paint.Style.FILL
        c.drawCircle(pt.first, pt.second, op.width / 2f, p)
        return
    }
    val path = Path().apply {
        moveTo(op.points[0].first, op.points[0].second)
        for (i in 1 until op.points.size) lineTo(op.points[i].first, op.points[i].second)
    }
    c.drawPath(path, p)
}

private fun drawArrowHead(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, p: Paint) {
    // The two barbs are 32 px long and sit 0.45 rad on either side of the reversed line direction.
    // For a line pointing right (ang=0), each barb ends about 28.8 px back and 13.9 px above or
    // below the tip.
    val ang = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
    val len = 32.0
    val spread = 0.45
    val ax1 = x2 - (cos(ang - spread) * len).toFloat()
    val ay1 = y2 - (sin(ang - spread) * len).toFloat()
    val ax2 = x2 - (cos(ang + spread) * len).toFloat()
    val ay2 = y2 - (sin(ang + spread) * len).toFloat()
    c.drawLine(x2, y2, ax1, ay1, p)
    c.drawLine(x2, y2, ax2, ay2, p)
}

/**
 * A new Paint is built for each call. Round caps and joins make wide strokes end smoothly.
 */
private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    this.strokeWidth = width
    this.style = Paint.Style.STROKE
    this.strokeCap = Paint.Cap.ROUND
    this.strokeJoin = Paint.Join.ROUND
}
