/*
 * Turns a flat schema into a 3D scene and computes the camera that views it. Schema pixel
 * coordinates map into a world centred on the origin, inside a bounding box that rises to the wall
 * height. cameraFor builds a starting SceneCamera state, applySceneGesture returns a new state
 * from touch input, and frameOf turns any state into a CameraFrame (eye, target, up and projection
 * parameters) for its ViewMode. Each call recomputes from bounds and aspect, and clampToBox keeps
 * orbit and ortho targets inside the schema box and the walk eye inside walkBox. The matrix
 * helpers use column-major 4x4 float arrays, and the two visibility checks project through them.
 */
package com.zalretro.zapis.logic

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

// Пределы наклона orbit-камеры (радианы).
private const val MIN_PITCH = 0.28f
private const val MAX_PITCH = 1.20f

/** Пределы зума сцены. */
const val MIN_SCENE_ZOOM: Float = 0.5f
const val MAX_SCENE_ZOOM: Float = 8f

/** Вертикальный угол обзора перспективных режимов, 45° в радианах. */
const val SCENE_FOV_Y: Float = 0.7853982f

/** Начальный наклон orbit-камеры. */
private const val FIT_PITCH = 0.95f

/** Начальный поворот orbit-камеры вокруг вертикали. */
private const val FIT_YAW: Float = 0.65f

/**
 * Schema x becomes world X and schema y becomes world Z, each shifted by half the size so the
 * schema centre sits at the origin. For example, px=0 on a 100-wide schema gives X=-50, and y is
 * the height above the floor.
 */
fun schemaToWorld(px: Float, py: Float, width: Float, height: Float, y: Float = 0f): Vec3 =
    Vec3(px - width / 2f, y, py - height / 2f)

/** Высота экструдированных стен по умолчанию: 4.5% от большей стороны схемы. */
fun defaultWallHeight(width: Float, height: Float): Float =
    max(width, height).coerceAtLeast(1f) * 0.045f

/**
 * Ограничивающий бокс схемы с центром в начале координат по X/Z; по высоте
 * от пола до [wallHeight].
 */
fun schemaBounds(
    width: Float,
    height: Float,
    wallHeight: Float = defaultWallHeight(width, height)
): Aabb {
    // Sizes below 1 are raised to 1 and the wall height to 0.5, so the box never has zero
    // thickness and later divisions by span or radius stay away from zero.
    val halfW = width.coerceAtLeast(1f) / 2f
    val halfH = height.coerceAtLeast(1f) / 2f
    val wall = wallHeight.coerceAtLeast(0.5f)
    return Aabb(Vec3(-halfW, 0f, -halfH), Vec3(halfW, wall, halfH))
}

/**
 * «Красивый» шаг сетки для диапазона `span`: 1/2/5*10^k около `span/8`,
 * удваиваемый, пока на диапазон приходится больше 24 линий.
 */
fun gridStep(span: Float): Float {
    // Spans of 1 or less return early, so log10 only sees positive values. Example: span 100 gives
    // raw 12.5, exp 1, mantissa 1.25 and nice 1, so the step is 10 and the span holds 10 lines,
    // within the limit of 24.
    if (span <= 1f) return 1f
    val raw = span / 8f
    val exp = floor(log10(raw)).toInt()
    val p = pow10(exp)
    val mantissa = raw / p
    val nice = when {
        mantissa < 1.5f -> 1f
        mantissa < 3.5f -> 2f
        mantissa < 7.5f -> 5f
        else -> 10f
    }
    // The 0.5 floor matters for small spans. Span 2 gives raw 0.25, exp -1 and mantissa 2.5, so
    // nice*p is 0.2, which is raised to 0.5.
    var step = (nice * p).coerceAtLeast(0.5f)
    while (span / step > 24f) step *= 2f
    return step
}

/**
 * Computes 10^exp by repeated multiplication.
 */
private fun pow10(exp: Int): Float {
    if (exp == 0) return 1f
    var r = 1f
    repeat(kotlin.math.abs(exp)) { r *= 10f }
    return if (exp > 0) r else 1f / r
}

fun clampSceneZoom(zoom: Float): Float = zoom.coerceIn(MIN_SCENE_ZOOM, MAX_SCENE_ZOOM)

/**
 * Example: a 100 by 60 schema with walls 4.5 high gives span 100 and margin 25, so the eye may
 * range 25 units past each side and from height 1.575 to 36.
 */
fun walkBox(bounds: Aabb): Aabb {
    val span = max(bounds.size.x, bounds.size.z).coerceAtLeast(1f)
    val wall = bounds.max.y.coerceAtLeast(1f)
    // Глаз walk-камеры может выходить за схему на четверть пролёта по сторонам
    // и подниматься от трети высоты стен до восьмикратной их высоты.
    val margin = span * 0.25f
    return Aabb(
        Vec3(bounds.min.x - margin, wall * 0.35f, bounds.min.z - margin),
        Vec3(bounds.max.x + margin, wall * 8f, bounds.max.z + margin)
    )
}

fun cameraFor(mode: ViewMode, bounds: Aabb, aspect: Float): SceneCamera {
    val walk = walkBox(bounds)
    // The walk eye starts above the centre at 1.4 times the wall top and is then clamped into
    // walkBox. The orbit fields start at FIT_YAW, FIT_PITCH and zoom 1, aimed at the box centre,
    // so both sets of fields are ready when the mode is switched.
    val citizenEye = Vec3(bounds.center.x, bounds.max.y * 1.4f, bounds.center.z)
    val eye = clampToBox(citizenEye, walk)
    return SceneCamera(
        mode = mode,
        yaw = FIT_YAW,
        pitch = FIT_PITCH,
        zoom = 1f,
        target = bounds.center,
        walkEye = eye,
        walkYaw = 0f,
        walkPitch = -0.18f
    )
}

fun frameOf(camera: SceneCamera, bounds: Aabb, aspect: Float): CameraFrame {
    // The largest box dimension, at least 1, scales the near and far planes in every mode.
    val span = max(bounds.size.x, max(bounds.size.y, bounds.size.z)).coerceAtLeast(1f)
    val safeAspect = aspect.coerceAtLeast(0.01f)
    return when (camera.mode) {
        ViewMode.WALK -> {
            val look = walkLook(camera.walkYaw, camera.walkPitch)
            // The walk eye is clamped again on every frame, so a stored eye outside walkBox still
            // renders from inside it. The target is one unit along the look direction, so only
            // that direction matters.
            val eye = clampToBox(camera.walkEye, walkBox(bounds))
            CameraFrame(
                eye = eye,
                target = eye + look,
                up = Vec3(0f, 1f, 0f),
                perspective = true,
                fovYRadians = SCENE_FOV_Y,
                orthoHalfHeight = 1f,
                near = span * 0.008f,
                far = span * 40f
            )
        }
        ViewMode.ORTHO_X, ViewMode.ORTHO_Y, ViewMode.ORTHO_Z -> {
            // The eye sits one span from the clamped target along the mode's axis. A negative near
            // plane and a far plane of 20 spans keep the whole box in the depth range. Zoom
            // divides the half height, so zoom 2 shows half the height.
            val center = clampToBox(camera.target, bounds)
            val eye = center + orthoOffset(camera.mode, span)
            CameraFrame(
                eye = eye,
                target = center,
                up = orthoUp(camera.mode),
                perspective = false,
                fovYRadians = SCENE_FOV_Y,
                orthoHalfHeight = orthoHalfHeight(bounds, camera.mode, safeAspect) / clampSceneZoom(camera.zoom),
                near = -span * 10f,
                far = span * 20f
            )
        }
        ViewMode.ORBIT -> {
            val target = clampToBox(camera.target, bounds)
            // The eye lies on a sphere of radius distance around the target, raised by the clamped
            // pitch and turned about Y by yaw; yaw 0 puts it on the +Z side. Near is the smaller
            // of 1% of span and 5% of distance, but at least 0.05.
            val radius = boundingRadius(bounds)
            val distance = fitDistance(radius, SCENE_FOV_Y, safeAspect) / clampSceneZoom(camera.zoom)
            val pitch = camera.pitch.coerceIn(MIN_PITCH, MAX_PITCH)
            val eye = target + Vec3(
                cos(pitch) * sin(camera.yaw) * distance,
                sin(pitch) * distance,
                cos(pitch) * cos(camera.yaw) * distance
            )
            CameraFrame(
                eye = eye,
                target = target,
                up = Vec3(0f, 1f, 0f),
                perspective = true,
                fovYRadians = SCENE_FOV_Y,
                orthoHalfHeight = 1f,
                near = min(0.01f * span, distance * 0.05f).coerceAtLeast(0.05f),
                far = distance + 8f * radius
            )
        }
    }
}

/**
 * Применяет жест к камере. В walk и orbit один палец поворачивает камеру,
 * несколько пальцев перемещают её и зумируют; в орто-режимах жест
 * панорамирует и зумирует.
 */
fun applySceneGesture(
    camera: SceneCamera,
    pointerCount: Int,
    panX: Float,
    panY: Float,
    zoomFactor: Float,
    bounds: Aabb,
    aspect: Float,
    viewW: Float,
    viewH: Float
): SceneCamera {
    // A non-finite or non-positive zoomFactor counts as 1, and each gesture is limited to a factor
    // between 0.25 and 4. naturalZoom is used only by the ortho modes and multi-finger orbit,
    // while walk turns factor directly into forward motion.
    val factor = if (zoomFactor.isFinite() && zoomFactor > 0f) zoomFactor.coerceIn(0.25f, 4f) else 1f
    val naturalZoom = clampSceneZoom(camera.zoom * factor)
    val safeViewH = viewH.coerceAtLeast(1f)
    return when (camera.mode) {
        ViewMode.WALK -> if (pointerCount <= 1) {
            // Each pixel turns the view by 0.006 radians, so a 100 px drag turns it about 0.6 rad;
            // walk pitch stays within ±1.2.
            camera.copy(
                walkYaw = camera.walkYaw + panX * 0.006f,
                walkPitch = (camera.walkPitch - panY * 0.006f).coerceIn(-1.2f, 1.2f)
            )
        } else {
            val look = walkLook(camera.walkYaw, camera.walkPitch)
            // right is perpendicular to forward in the horizontal plane. forward ignores pitch, so
            // drags move the eye level, while zoom moves it along look, including pitch.
            val right = Vec3(-cos(camera.walkYaw), 0f, sin(camera.walkYaw))
            val forward = Vec3(sin(camera.walkYaw), 0f, cos(camera.walkYaw))
            // Example: a 100-wide schema in a 1000 px high view gives 0.1 world units per pixel,
            // and factor 1.2 moves the eye 0.2*100*0.45 = 9 units along look.
            val worldPerPx = max(bounds.size.x, bounds.size.z).coerceAtLeast(1f) / safeViewH
            val zoomMeters = (factor - 1f) * max(bounds.size.x, bounds.size.z).coerceAtLeast(1f) * 0.45f
            val dragged = camera.walkEye + right * (-panX * worldPerPx) + forward * (panY * worldPerPx)
            camera.copy(walkEye = clampToBox(dragged + look * zoomMeters, walkBox(bounds)))
        }
        ViewMode.ORTHO_X, ViewMode.ORTHO_Y, ViewMode.ORTHO_Z ->
            panTarget(camera.copy(zoom = naturalZoom), panX, panY, bounds, aspect, safeViewH, lockVertical = false)
        ViewMode.ORBIT -> if (pointerCount <= 1) {
            camera.copy(
                yaw = camera.yaw + panX * 0.006f,
                pitch = (camera.pitch - panY * 0.006f).coerceIn(MIN_PITCH, MAX_PITCH)
            )
        } else {
            // lockVertical keeps the target's height, so multi-finger drags slide the target over
            // the horizontal plane.
            panTarget(camera.copy(zoom = naturalZoom), panX, panY, bounds, aspect, safeViewH, lockVertical = true)
        }
    }
}

/** Все углы бокса проецируются внутрь NDC с небольшим допуском. */
fun schemaFullyVisible(camera: SceneCamera, bounds: Aabb, aspect: Float): Boolean {
    // Corners may exceed the NDC cube by 2%. A corner with no projection ends the check with false
    // through the non-local return out of the lambda.
    val frame = frameOf(camera, bounds, aspect)
    return bounds.corners().all { corner ->
        val p = projectNdc(frame, aspect, corner) ?: return false
        abs(p.x) <= 1.02f && abs(p.y) <= 1.02f && abs(p.z) <= 1.02f
    }
}

/** Цель камеры лежит внутри бокса и проецируется близко к центру кадра. */
fun targetInsideAndCentered(camera: SceneCamera, bounds: Aabb, aspect: Float): Boolean {
    val frame = frameOf(camera, bounds, aspect)
    if (!bounds.contains(frame.target)) return false
    val p = projectNdc(frame, aspect, frame.target) ?: return false
    return abs(p.x) <= 0.20f && abs(p.y) <= 0.20f && abs(p.z) <= 1f
}

fun projectNdc(frame: CameraFrame, aspect: Float, point: Vec3): Vec3? {
    // The point goes through the view matrix, then the projection. The result is null when clip w
    // is at most 0.0001, as for points on or behind the eye plane in perspective; orthographic w
    // stays 1.
    val view = lookAt(frame.eye, frame.target, frame.up)
    val projection = projectionMatrix(frame, aspect)
    val viewPoint = multiplyPoint(view, point)
    val clip = multiplyPoint(
        projection,
        Vec3(viewPoint[0], viewPoint[1], viewPoint[2])
    )
    if (clip[3] <= 0.0001f) return null
    return Vec3(clip[0] / clip[3], clip[1] / clip[3], clip[2] / clip[3])
}

/**
 * Element (row, col) is stored at col*4+row. Applying the product to a point applies right first,
 * then left.
 */
fun multiplyMatrices(left: FloatArray, right: FloatArray): FloatArray {
    val out = FloatArray(16)
    for (col in 0 until 4) for (row in 0 until 4) {
        var sum = 0f
        for (k in 0 until 4) sum += left[k * 4 + row] * right[col * 4 + k]
        out[col * 4 + row] = sum
    }
    return out
}

/**
 * Builds a view matrix in which the camera looks down -Z, with s to the right and u up. u is
 * recomputed so that all three axes are orthogonal.
 */
fun lookAt(eye: Vec3, center: Vec3, up: Vec3): FloatArray {
    val f = (center - eye).normalized()
    val s = f.cross(up).normalized()
    val u = s.cross(f)
    return floatArrayOf(
        s.x, u.x, -f.x, 0f,
        s.y, u.y, -f.y, 0f,
        s.z, u.z, -f.z, 0f,
        -s.dot(eye), -u.dot(eye), f.dot(eye), 1f
    )
}

fun projectionMatrix(frame: CameraFrame, aspect: Float): FloatArray {
    val safeAspect = aspect.coerceAtLeast(0.01f)
    return if (frame.perspective) {
        perspective(frame.fovYRadians, safeAspect, frame.near, frame.far)
    } else {
        // Полувысота фиксирована; полуширина пропорциональна аспекту экрана,
        // чтобы объекты сохраняли пропорции на любом viewport.
        val h = frame.orthoHalfHeight.coerceAtLeast(0.5f)
        val w = h * safeAspect
        ortho(-w, w, -h, h, frame.near, frame.far)
    }
}

/**
 * Depth from near to far maps to -1..1, and clip w is the negated view depth, so points in front
 * of the camera get the positive w that projectNdc requires.
 */
fun perspective(fovY: Float, aspect: Float, near: Float, far: Float): FloatArray {
    val f = 1f / tan(fovY / 2f)
    val nf = near - far
    return floatArrayOf(
        f / aspect, 0f, 0f, 0f,
        0f, f, 0f, 0f,
        0f, 0f, (far + near) / nf, -1f,
        0f, 0f, (2f * far * near) / nf, 0f
    )
}

/**
 * Maps the given box onto the -1..1 cube; clip w stays 1.
 */
fun ortho(left: Float, right: Float, bottom: Float, top: Float, near: Float, far: Float): FloatArray {
    return floatArrayOf(
        2f / (right - left), 0f, 0f, 0f,
        0f, 2f / (top - bottom), 0f, 0f,
        0f, 0f, -2f / (far - near), 0f,
        -(right + left) / (right - left),
        -(top + bottom) / (top - bottom),
        -(far + near) / (far - near),
        1f
    )
}

/**
 * The world size of one pixel at the target comes from the frame. For example, distance 100, 45°
 * FOV and a 1000 px view give 2*100*0.414/1000 ≈ 0.083. The screen delta is applied along the
 * frame's right and up vectors, and positive panY moves along -up.
 */
private fun panTarget(
    camera: SceneCamera,
    panX: Float,
    panY: Float,
    bounds: Aabb,
    aspect: Float,
    viewH: Float,
    lockVertical: Boolean
): SceneCamera {
    val frame = frameOf(camera, bounds, aspect)
    val forward = (frame.target - frame.eye).normalized()
    val right = forward.cross(frame.up).normalized()
    val up = right.cross(forward).normalized()
    val distance = (frame.eye - frame.target).length().coerceAtLeast(0.5f)
    val worldPerPx = if (frame.perspective) {
        (2f * distance * tan(frame.fovYRadians / 2f)) / viewH
    } else {
        (2f * frame.orthoHalfHeight) / viewH
    }
    val delta = right * (panX * worldPerPx) + up * (-panY * worldPerPx)
    val moved = if (lockVertical) {
        Vec3(camera.target.x + delta.x, camera.target.y, camera.target.z + delta.z)
    } else {
        camera.target + delta
    }
    return camera.copy(target = clampToBox(moved, bounds))
}

/**
 * ORTHO_Z falls into the else branch, so its eye is on the +Z side.
 */
private fun orthoOffset(mode: ViewMode, span: Float): Vec3 = when (mode) {
    ViewMode.ORTHO_X -> Vec3(span, 0f, 0f)
    ViewMode.ORTHO_Y -> Vec3(0f, span, 0f)
    else -> Vec3(0f, 0f, span)
}

/**
 * Looking straight down the Y axis would make a world-Y up vector parallel to the view direction,
 * so ORTHO_Y uses -Z as up.
 */
private fun orthoUp(mode: ViewMode): Vec3 =
    if (mode == ViewMode.ORTHO_Y) Vec3(0f, 0f, -1f) else Vec3(0f, 1f, 0f)

/**
 * ORTHO_X sees the box's Z by Y face, ORTHO_Y sees X by Z, and ORTHO_Z sees X by Y. Example: a 100
 * by 4.5 by 60 box in ORTHO_Y at aspect 0.5 gives max(30, 100) * 1.12 = 112.
 */
private fun orthoHalfHeight(bounds: Aabb, mode: ViewMode, aspect: Float): Float {
    val width = when (mode) {
        ViewMode.ORTHO_X -> bounds.size.z
        ViewMode.ORTHO_Y -> bounds.size.x
        else -> bounds.size.x
    }
    val height = when (mode) {
        ViewMode.ORTHO_X -> bounds.size.y
        ViewMode.ORTHO_Y -> bounds.size.z
        else -> bounds.size.y
    }
    // Полувысота выбирается так, чтобы при данном аспекте вместились и высота,
    // и ширина вида; множитель 1.12 оставляет запас по краям.
    return max(height / 2f, width / 2f / aspect.coerceAtLeast(0.01f))
        .coerceAtLeast(1f) * 1.12f
}

/**
 * Дистанция orbit-камеры, при которой ограничивающая сфера радиуса [radius]
 * помещается в кадр и по вертикали, и по горизонтали; множитель 1.18 даёт запас.
 */
private fun fitDistance(radius: Float, fovY: Float, aspect: Float): Float {
    // The horizontal half-angle comes from the vertical one through tan. A sphere fits a cone of
    // half-angle a at distance r/sin a, so the smaller sine is the binding side. At aspect 1 with
    // r=10 this gives 10/0.383*1.18 ≈ 30.8.
    val halfFovY = fovY / 2f
    val halfFovX = atan(tan(halfFovY) * aspect.coerceAtLeast(0.01f))
    val fitSin = min(sin(halfFovY), sin(halfFovX))
    return radius / fitSin * 1.18f
}

/** Радиус ограничивающей сферы бокса (половина диагонали), не меньше 1. */
private fun boundingRadius(bounds: Aabb): Float {
    // Example: a 100 by 4.5 by 60 box has half extents 50, 2.25 and 30, giving a radius of about
    // 58.35.
    val e = bounds.size * 0.5f
    return e.length().coerceAtLeast(1f)
}

/**
 * Returns a unit vector: yaw 0 and pitch 0 look along +Z, and positive pitch looks up.
 */
private fun walkLook(yaw: Float, pitch: Float): Vec3 = Vec3(
    sin(yaw) * cos(pitch),
    sin(pitch),
    cos(yaw) * cos(pitch)
)

/**
 * coerceIn throws when min exceeds max on an axis; boxes built by schemaBounds and walkBox keep
 * min at or below max.
 */
private fun clampToBox(point: Vec3, box: Aabb): Vec3 = Vec3(
    point.x.coerceIn(box.min.x, box.max.x),
    point.y.coerceIn(box.min.y, box.max.y),
    point.z.coerceIn(box.min.z, box.max.z)
)

/**
 * Treats the point as having w = 1 and returns all four clip components from the column-major
 * matrix.
 */
fun multiplyPoint(matrix: FloatArray, point: Vec3): FloatArray = floatArrayOf(
    matrix[0] * point.x + matrix[4] * point.y + matrix[8] * point.z + matrix[12],
    matrix[1] * point.x + matrix[5] * point.y + matrix[9] * point.z + matrix[13],
    matrix[2] * point.x + matrix[6] * point.y + matrix[10] * point.z + matrix[14],
    matrix[3] * point.x + matrix[7] * point.y + matrix[11] * point.z + matrix[15]
)
