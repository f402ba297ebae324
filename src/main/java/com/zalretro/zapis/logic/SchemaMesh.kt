/*
 * Turns a plan (its size, strokes and labels) into GL-ready arrays for a 3D scene. The output has
 * a floor quad, one box per stroke segment as walls, a grid with a border frame, three axis lines
 * and world-placed labels, all collected into SceneGeometry. Triangles, grid and axes fill three
 * separate MeshAccum buffers that become arrays only at the end. Arrow strokes get extra head
 * segments before their walls are built. flatPlane skips walls and shrinks the wall height, and
 * rectLoop and ovalLoop produce contour points independently of the scene build.
 */
package com.zalretro.zapis.logic

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Логика 3D-сцены (чистая, под JUnit): контуры, меш стен, сетка пола, оси
 *  и собранный `SceneGeometry`. */

/** Контур прямоугольника по двум противоположным углам. */
fun rectLoop(x1: Float, y1: Float, x2: Float, y2: Float): List<Pair<Float, Float>> {
    val minX = min(x1, x2); val minY = min(y1, y2)
    val maxX = max(x1, x2); val maxY = max(y1, y2)
    // Corners come out as min-min, max-min, max-max, min-max, whichever pair of opposite corners
    // was passed.
    return listOf(minX to minY, maxX to minY, maxX to maxY, minX to maxY)
}

/** Контур овала, вписанного в прямоугольник, из `segments` точек. */
fun ovalLoop(x1: Float, y1: Float, x2: Float, y2: Float, segments: Int = 28): List<Pair<Float, Float>> {
    val cx = (x1 + x2) / 2f; val cy = (y1 + y2) / 2f
    val rx = abs(x2 - x1) / 2f; val ry = abs(y2 - y1) / 2f
    // Points are evenly spaced by angle and the last does not repeat the first; with segments = 4
    // they are the four axis-extreme points.
    return List(segments) { i ->
        val t = (i.toFloat() / segments) * 2f * PI.toFloat()
        (cx + cos(t) * rx) to (cy + sin(t) * ry)
    }
}

/** Собирает из плана GL-готовые массивы: пол, стены по штрихам, сетку с рамкой,
 *  оси и мировые подписи. */
fun geometryFromPlan(
    width: Float,
    height: Float,
    strokes: List<PlanStroke>,
    labels: List<PlanLabel>,
    flatPlane: Boolean = false,
): SceneGeometry {
    // The span is floored at 1 so the thickness, grid and axis sizes that scale with it stay
    // positive for an empty plan.
    val span = max(width, height).coerceAtLeast(1f)
    // Для плоской схемы высота стены — небольшая доля размера плана.
    val wallHeight = if (flatPlane) 0.016f * span else defaultWallHeight(width, height)
    val bounds = schemaBounds(width, height, wallHeight)
    val triangles = MeshAccum()
    val grid = MeshAccum()
    val axes = MeshAccum()

    // The floor quad mirrors bounds.max to both sides in X and Z at y = 0.
    triangles.quad(
        Vec3(-bounds.max.x, 0f, -bounds.max.z),
        Vec3(bounds.max.x, 0f, -bounds.max.z),
        Vec3(bounds.max.x, 0f, bounds.max.z),
        Vec3(-bounds.max.x, 0f, bounds.max.z),
        Vec3(0.96f, 0.97f, 0.98f),
    )

    // В плоском режиме стены не строятся.
    if (!flatPlane) strokes.forEach { stroke ->
        val color = unpackColor(stroke.color)
        // Wall thickness is at least 0.35% of the span: with span 100 even a thinner stroke gets a
        // half-thickness of 0.175.
        val half = max(stroke.width, span * 0.0035f) / 2f
        // Стрелка: к точкам штриха добавляются две секции наконечника.
        val pts = stroke.points.toMutableList()
        // The head appends tip, tail1, tip, tail2; the resulting zero-length tip→tip segment is
        // dropped by addWall's length check.
        if (stroke.arrow && pts.size >= 2) {
            val prev = pts[pts.size - 2]
            // The head length is the larger of six half-thicknesses and 3% of the span.
            pts.addAll(arrowHead(prev, pts.last(), max(half * 6f, span * 0.03f)))
        }
        // A closed stroke gets one extra wrap-around segment from the last point to the first
        // through the modulo below.
        val segments = if (stroke.closed) pts.size else pts.size - 1
        for (index in 0 until segments) {
            val a0 = pts[index]
            val b0 = pts[(index + 1) % pts.size]
            val a = schemaToWorld(a0.first, a0.second, width, height)
            val b = schemaToWorld(b0.first, b0.second, width, height)
            addWall(triangles, a, b, wallHeight, half, color)
        }
    }

    val step = gridStep(max(bounds.size.x, bounds.size.z))
    // Grid, border and axes sit at 1×, 2× and 3× this small height, so each layer lies above the
    // floor and above the layer before it.
    val gridY = span * 0.0015f
    val gridColor = Vec3(0.62f, 0.66f, 0.72f)
    // Starting at floor(min/step)·step aligns lines to multiples of step; the 1% slack in the loop
    // condition keeps the last line from being lost to float accumulation.
    var x = floor(bounds.min.x / step) * step
    while (x <= bounds.max.x + step * 0.01f) {
        grid.line(Vec3(x, gridY, bounds.min.z), Vec3(x, gridY, bounds.max.z), gridColor)
        x += step
    }
    var z = floor(bounds.min.z / step) * step
    while (z <= bounds.max.z + step * 0.01f) {
        grid.line(Vec3(bounds.min.x, gridY, z), Vec3(bounds.max.x, gridY, z), gridColor)
        z += step
    }
    val frame = Vec3(0.16f, 0.22f, 0.36f)
    val borderY = gridY * 2f
    grid.line(Vec3(-bounds.max.x, borderY, -bounds.max.z), Vec3(bounds.max.x, borderY, -bounds.max.z), frame)
    grid.line(Vec3(bounds.max.x, borderY, -bounds.max.z), Vec3(bounds.max.x, borderY, bounds.max.z), frame)
    grid.line(Vec3(bounds.max.x, borderY, bounds.max.z), Vec3(-bounds.max.x, borderY, bounds.max.z), frame)
    grid.line(Vec3(-bounds.max.x, borderY, bounds.max.z), Vec3(-bounds.max.x, borderY, -bounds.max.z), frame)

    // The X, Y and Z axes are drawn red, green and blue from the bounds centre; Y is scaled by
    // wall height, X and Z by span.
    val origin = Vec3(bounds.center.x, gridY * 3f, bounds.center.z)
    val axisLen = span * 0.55f
    axes.line(origin, origin + Vec3(axisLen, 0f, 0f), Vec3(0.9f, 0.16f, 0.12f))
    axes.line(origin, origin + Vec3(0f, wallHeight * 2.6f, 0f), Vec3(0.12f, 0.62f, 0.24f))
    axes.line(origin, origin + Vec3(0f, 0f, axisLen), Vec3(0.16f, 0.38f, 0.92f))

    // Blank texts are dropped, so indices in worldLabels can differ from those in labels; each
    // anchor sits at labelPlaneY above its plan point.
    val worldLabels = labels.filter { it.text.isNotBlank() }.map { label ->
        // Габарит подписи оцениваем по числу символов.
        val (textWidth, textHeight) = labelExtent(label.text, wallHeight)
        val anchor = schemaToWorld(
            label.x, label.y,
            width, height,
            labelPlaneY(wallHeight),
        )
        WorldLabel(anchor, label.text, label.color, textWidth, textHeight)
    }

    return SceneGeometry(
        triangles.toArray(),
        grid.toArray(),
        axes.toArray(),
        bounds,
        wallHeight,
        step,
        worldLabels,
        flatPlane,
    )
}

/** ARGB → RGB в 0..1; чёрный (RGB == 0) заменяется на тёмно-синий. */
fun unpackColor(argb: Int): Vec3 {
    // Alpha is discarded, so pure black is replaced whatever its alpha.
    val rgb = argb and 0x00FFFFFF
    if (rgb == 0) return Vec3(0.106f, 0.165f, 0.29f) // #1B2A4A
    // For example, 0xFF336699 gives (0.2, 0.4, 0.6).
    val r = ((rgb shr 16) and 0xFF) / 255f
    val g = ((rgb shr 8) and 0xFF) / 255f
    val b = (rgb and 0xFF) / 255f
    return Vec3(r, g, b)
}

/** Две секции наконечника стрелки для сегмента from→tip: концы — по обе
 *  стороны под ±2.55 рад от направления. Возвращаем [tip, tail1, tip, tail2]. */
private fun arrowHead(from: Pair<Float, Float>, tip: Pair<Float, Float>, size: Float): List<Pair<Float, Float>> {
    // 2.55 rad is about 146°, so both tails point back from the tip on either side of the shaft.
    val angleTip = atan2(tip.second - from.second, tip.first - from.first)
    val a1 = angleTip + 2.55f
    val a2 = angleTip - 2.55f
    val tail1 = Pair(tip.first + cos(a1) * size, tip.second + sin(a1) * size)
    val tail2 = Pair(tip.first + cos(a2) * size, tip.second + sin(a2) * size)
    return listOf(tip, tail1, tip, tail2)
}

/** Один прямоугольный параллелепипед между двумя плоскими мировыми точками. */
private fun addWall(buf: MeshAccum, a: Vec3, b: Vec3, height: Float, halfThick: Float, color: Vec3) {
    val dx = b.x - a.x
    val dz = b.z - a.z
    // The length is computed in Double for hypot, then narrowed to Float.
    val len = kotlin.math.hypot(dx.toDouble(), dz.toDouble()).toFloat()
    if (len < 0.4f) return // слишком короткие сегменты пропускаем
    // (nx, nz) is the segment's perpendicular scaled to half-thickness: a = (0,0,0), b = (4,0,0)
    // and halfThick 0.1 give nx 0 and nz 0.1, so the sides lie at z = ±0.1.
    val nx = -dz / len * halfThick
    val nz = dx / len * halfThick

    // The y of a and b is ignored, so every wall rises from y = 0 to height.
    val p0 = Vec3(a.x - nx, 0f, a.z - nz)
    val p1 = Vec3(a.x + nx, 0f, a.z + nz)
    val p2 = Vec3(b.x - nx, 0f, b.z - nz)
    val p3 = Vec3(b.x + nx, 0f, b.z + nz)
    val q0 = Vec3(p0.x, height, p0.z)
    val q1 = Vec3(p1.x, height, p1.z)
    val q2 = Vec3(p2.x, height, p2.z)
    val q3 = Vec3(p3.x, height, p3.z)
    // Five faces are emitted, with no bottom face.
    buf.quad(p0, p2, q2, q0, color) // левая
    buf.quad(p1, q1, q3, p3, color) // правая
    buf.quad(p0, q0, q1, p1, color) // начало
    buf.quad(p2, p3, q3, q2, color) // конец
    buf.quad(q0, q2, q3, q1, color) // верх
}
