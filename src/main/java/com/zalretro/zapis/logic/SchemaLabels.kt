/*
 * Places schema text labels in world space and moves them under a finger. Label size and height
 * come from the wall height, hits are tested in the XZ floor plane, and a drag shifts the anchor
 * by the finger's floor delta, clamped to bounds. A touch becomes a world point through screenNdc,
 * then unproject (the inverse of projection·view), then screenRay and finally rayFloorPoint.
 * Orthographic views use viewPlanePoint instead, and floorDragPoint chooses between the two paths.
 * All matrix helpers share the column-major layout m[col*4+row], and the functions keep no state
 * of their own.
 */
package com.zalretro.zapis.logic

import kotlin.math.abs

/** Высота плоскости подписи: над верхом стены с запасом. */
fun labelPlaneY(wallHeight: Float): Float = wallHeight + wallHeight * 0.2f + 0.35f

/** Габарит подписи в мировых метрах: высоту задаёт масштаб стены, ширину —
 *  аспект текстуры, если он известен, иначе оценка по числу символов. */
fun labelExtent(text: String, wallHeight: Float, bitmapAspect: Float? = null): Pair<Float, Float> {
    // The 0.5 floor keeps labels readable on very low walls: wallHeight 0.2 gives height 0.5·2.4 =
    // 1.2, and wallHeight 1 gives 2.4.
    val height = wallHeight.coerceAtLeast(0.5f) * 2.4f
    val aspect = bitmapAspect
        ?: (text.length.coerceIn(1, 24) * 0.42f)
    return Pair(height * aspect, height)
}

/** 4 угла подписи в мире. Anchor — левый нижний угол; подпись лежит в
 *  горизонтальной плоскости на высоте anchor.y и уходит в сторону −Z. */
fun labelCorners(anchor: Vec3, width: Float, height: Float): List<Vec3> = listOf(
    Vec3(anchor.x,         anchor.y, anchor.z),
    Vec3(anchor.x + width, anchor.y, anchor.z),
    Vec3(anchor.x + width, anchor.y, anchor.z - height),
    Vec3(anchor.x,         anchor.y, anchor.z - height),
)

/** Мировые XZ → координаты схемы: сдвиг начала отсчёта из центра в угол чертежа. */
fun worldToSchema(world: Vec3, width: Float, height: Float): Pair<Float, Float> =
    Pair(world.x + width / 2f, world.z + height / 2f)

/** LABEL только если выбрана надпись и не больше одного пальца, иначе — камера. */
fun pointerRoute(labelSelected: Boolean, pointerCount: Int): PointerRoute =
    if (labelSelected && pointerCount <= 1) PointerRoute.LABEL else PointerRoute.CAMERA

/** Hit-test по XZ: какая подпись под точкой схемы. При перекрытиях — верхняя
 *  (последняя) первой; прямоугольник расширен на 12% под палец. */
fun pickLabel(labels: List<WorldLabel>, x: Float, z: Float): Int? {
    // Iterating from the end means the topmost label wins when rectangles overlap.
    for (index in labels.indices.reversed()) {
        val label = labels[index]
        // Labels without area can never be hit.
        if (label.width <= 0f || label.height <= 0f) continue
        val padX = label.width * 0.12f
        val padZ = label.height * 0.12f
        val minX = label.position.x - padX
        val maxX = label.position.x + label.width + padX
        val maxZ = label.position.z + padZ
        // The rectangle runs from position.z down to position.z − height, matching labelCorners;
        // width 10 and height 5 at the origin accept x in −1.2..11.2 and z in −5.6..0.6.
        val minZ = label.position.z - label.height - padZ
        if (x in minX..maxX && z in minZ..maxZ) return index
    }
    return null
}

/** Тащим подпись: якорь сдвигается на дельту пальца по полу, поверх — зажим
 *  в границы схемы. Дельта уже в мировых координатах, поэтому от зума и
 *  поворота камеры перемещение не зависит. */
fun draggedAnchor(anchor: Vec3, grabFloor: Vec3, currentFloor: Vec3, bounds: Aabb, floorY: Float): Vec3 =
    Vec3(
        (anchor.x + currentFloor.x - grabFloor.x).coerceIn(bounds.min.x, bounds.max.x),
        floorY,
        (anchor.z + currentFloor.z - grabFloor.z).coerceIn(bounds.min.z, bounds.max.z),
    )

/* ---- Из экранных пикселей обратно в мир (unproject) --------------------
 * Матрицы column-major: m[col*4 + row]. Ниже — минимальный набор матричной
 * алгебры под обратное проецирование пальца и пересечение луча с плоскостью
 * пола Y=floorY, используемое при перетаскивании надписи по схеме. */

/** Луч камера→палец. Строится на той же ModelViewProjection, что и рендер:
 *  от NDC(x,y,-1) к NDC(x,y,+1). null — если матрица вырождена или точки
 *  ближней и дальней плоскости совпадают. */
fun screenRay(frame: CameraFrame, aspect: Float, viewW: Float, viewH: Float,
              screenX: Float, screenY: Float): Ray? {
    val (ndcX, ndcY) = screenNdc(screenX, screenY, viewW, viewH)
    // NDC z of −1 and +1 are the near and far clip planes in the OpenGL convention, so both points
    // lie on the same pick ray.
    val near = unproject(frame, aspect, ndcX, ndcY, -1f) ?: return null
    val far  = unproject(frame, aspect, ndcX, ndcY, 1f)  ?: return null
    val dir = far - near
    if (dir.length() < 1e-4f) return null
    return Ray(near, dir.normalized())
}

/** Пересечение луча с плоскостью пола. */
fun rayFloorPoint(ray: Ray, floorY: Float): Vec3? {
    if (abs(ray.direction.y) < 1e-4f) return null // луч почти горизонтален
    // t is the ray parameter at which y reaches floorY; an origin y of 10 with direction y −0.5
    // gives t = 20.
    val t = (floorY - ray.origin.y) / ray.direction.y
    if (!t.isFinite() || t < 0f) return null      // пол позади начала луча
    return ray.origin + ray.direction * t
}

/** Точка на полу под пальцем. В неортогональных видах — пересечение луча с
 *  полом. В ORTHO_X/ORTHO_Z палец водит подпись в плоскости вида, а ось взгляда
 *  берётся из якоря. */
fun floorDragPoint(mode: ViewMode, frame: CameraFrame, aspect: Float, viewW: Float, viewH: Float,
                   screenX: Float, screenY: Float, floorY: Float, anchor: Vec3): Vec3? {
    // The floor hit is computed first because it is the result in non-ortho views and the fallback
    // when no view-plane point exists.
    val ray = screenRay(frame, aspect, viewW, viewH, screenX, screenY)?.let { rayFloorPoint(it, floorY) }
    // A non-ortho view with no floor hit falls through here, and the code below then returns null,
    // so only ortho modes can yield a point without a floor hit.
    if (ray != null && mode != ViewMode.ORTHO_X && mode != ViewMode.ORTHO_Z) {
        return Vec3(ray.x, floorY, ray.z)
    }
    // Орто-вьюхи: точка ведёт подпись в плоскости вида; без неё — пересечение с полом.
    val (ndcX, ndcY) = screenNdc(screenX, screenY, viewW, viewH)
    val plane = viewPlanePoint(frame, aspect, ndcX, ndcY) ?: return ray?.let { Vec3(it.x, floorY, it.z) }
    return when (mode) {
        ViewMode.ORTHO_X -> Vec3(anchor.x, floorY, plane.z)   // X из якоря, водим по Z
        ViewMode.ORTHO_Z -> Vec3(plane.x, floorY, anchor.z)   // Z из якоря, водим по X
        else -> ray?.let { Vec3(it.x, floorY, it.z) }
    }
}

/** Точка на плоскости вида (перпендикулярной взгляду, через target),
 *  соответствующая NDC-координатам. */
fun viewPlanePoint(frame: CameraFrame, aspect: Float, ndcX: Float, ndcY: Float): Vec3? {
    // f, s and u are the forward, right and up axes rebuilt as an orthonormal basis from eye,
    // target and up.
    val f = frame.target.minus(frame.eye).normalized()
    val s = f.cross(frame.up).normalized()
    val u = s.cross(f).normalized()
    // The distance is floored at 0.5 so a camera sitting on its target still gives a non-zero
    // plane size.
    val d = frame.target.minus(frame.eye).length().coerceAtLeast(0.5f)
    // In perspective this is the frustum half-height at the target distance: a 60° fov and d = 10
    // give tan(30°)·10 ≈ 5.77. Orthographic views use the fixed half-height.
    val halfH = if (frame.perspective) kotlin.math.tan(frame.fovYRadians / 2f) * d else frame.orthoHalfHeight
    val halfW = halfH * aspect.coerceAtLeast(0.01f)
    // In that example, ndcY 0.5 moves about 2.89 along u from the target.
    return frame.target + s * (ndcX * halfW) + u * (ndcY * halfH)
}

/** NDC → мир через обратную матрицу вида-проекции; null — если матрица
 *  вырождена или w почти ноль. */
fun unproject(frame: CameraFrame, aspect: Float, ndcX: Float, ndcY: Float, ndcZ: Float): Vec3? {
    val view = lookAt(frame.eye, frame.target, frame.up)
    // Projection is applied after view (P·V), so the inverse takes clip coordinates back to world
    // space.
    val vp = multiplyMatrices(projectionMatrix(frame, aspect), view)
    val inv = invertMatrix(vp) ?: return null
    val v = multiplyPoint4(inv, ndcX, ndcY, ndcZ, 1f)
    // Dividing by w completes the homogeneous inverse; a w near zero would give huge or infinite
    // coordinates.
    if (abs(v[3]) < 1e-6f) return null
    return Vec3(v[0] / v[3], v[1] / v[3], v[2] / v[3])
}

/** Экранный пиксель → NDC (x вправо, y вверх). Y экрана считается сверху вниз. */
fun screenNdc(screenX: Float, screenY: Float, viewW: Float, viewH: Float): Pair<Float, Float> {
    // Sizes below one pixel are raised to 1 to avoid dividing by zero.
    val w = viewW.coerceAtLeast(1f)
    val h = viewH.coerceAtLeast(1f)
    // In a 1000×800 view, pixel (250, 200) maps to NDC (−0.5, 0.5).
    return Pair((2f * screenX) / w - 1f, 1f - (2f * screenY) / h)
}

/** Обратная 4×4 (Гаусс–Жордан с выбором опорного элемента); null — вырожденная. */
fun invertMatrix(m: FloatArray): FloatArray? {
    // Builds the augmented matrix [A | I] row by row, reading A transposed out of the column-major
    // input.
    val a = Array(4) { row ->
        FloatArray(8) { col ->
            when {
                col < 4 -> m[col * 4 + row]       // column-major
                col == row + 4 -> 1f
                else -> 0f
            }
        }
    }
    for (col in 0 until 4) {
        var pivot = col
        // Partial pivoting picks the largest magnitude in the column to limit rounding error.
        var best = abs(a[col][col])
        for (row in col + 1 until 4) {
            val v = abs(a[row][col])
            if (v > best) { best = v; pivot = row }
        }
        // A column with no usable pivot means the matrix is singular.
        if (best < 1e-8f) return null
        if (pivot != col) { val t = a[col]; a[col] = a[pivot]; a[pivot] = t }
        val div = a[col][col]
        // The pivot row is scaled so the pivot becomes 1, then that column is cleared from every
        // other row.
        for (j in 0 until 8) a[col][j] /= div
        for (row in 0 until 4) {
            if (row == col) continue
            val f = a[row][col]
            if (f == 0f) continue
            for (j in 0 until 8) a[row][j] -= f * a[col][j]
        }
    }
    val out = FloatArray(16)
    // After elimination the right half holds A⁻¹, which is written back in column-major order.
    for (row in 0 until 4) for (col in 0 until 4) out[col * 4 + row] = a[row][col + 4]
    return out
}

/** v' = M·[x,y,z,w] в column-major. */
fun multiplyPoint4(m: FloatArray, x: Float, y: Float, z: Float, w: Float): FloatArray {
    val out = FloatArray(4)
    for (row in 0 until 4) {
        // Column c starts at index c·4, so m[row], m[4+row], m[8+row] and m[12+row] are this row
        // across the four columns.
        out[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w
    }
    return out
}
