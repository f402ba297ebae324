/*
 * Computes where a schema's content sits inside a visible zone and keeps it reachable. fitScale
 * gives the base scale that fits the whole plan, the transform's zoom multiplies it, and
 * contentTopLeft centres the scaled content and then adds the pan. clampTransform bounds zoom and
 * pan so that a strip of content stays inside the zone. applySchemaGesture applies a pinch around
 * a focus point plus a pan, then clamps the result, and contentStillVisible checks the overlap.
 * Every function is pure, and they share only these formulas.
 */
package com.zalretro.zapis.logic

import kotlin.math.max
import kotlin.math.min

/** Масштаб «весь контент влезает в видимую зону»; при нулевых размерах — 1. */
fun fitScale(contentW: Float, contentH: Float, viewW: Float, viewH: Float): Float {
    // A zero or negative size would divide by zero or flip the scale, so a zone that has not been
    // laid out yet (0×0) gets scale 1.
    if (contentW <= 0f || contentH <= 0f || viewW <= 0f || viewH <= 0f) return 1f
    // The smaller ratio makes both sides fit; for example, content 200×100 in a 400×400 zone gives
    // min(2, 4) = 2.
    return min(viewW / contentW, viewH / contentH)
}

/** Зум контента ограничен: нельзя «потерять» схему, улетев в далёкий масштаб. */
const val MIN_SCHEMA_ZOOM = 0.5f
const val MAX_SCHEMA_ZOOM = 8f

/**
 * Callers pass raw gesture products here, so any product is pulled into 0.5..8 before it is used.
 */
fun clampZoom(zoom: Float): Float = zoom.coerceIn(MIN_SCHEMA_ZOOM, MAX_SCHEMA_ZOOM)

/** Левый-верхний угол нарисованного контента в координатах визуальной зоны при [transform]:
 *  центр контента сидит на центре зоны плюс панорама. */
fun contentTopLeft(
    contentW: Float, contentH: Float, viewW: Float, viewH: Float, transform: SchemaTransform,
): Pair<Float, Float> {
    // Example: content 200×100, zone 400×400, zoom 1 gives k = 2, drawn size 400×200 and top-left
    // (0, 100) before the pan is added.
    val k = fitScale(contentW, contentH, viewW, viewH) * transform.zoom
    val dw = contentW * k
    val dh = contentH * k
    return Pair(
        (viewW - dw) / 2f + transform.panX,
        (viewH - dh) / 2f + transform.panY,
    )
}

/** Держит трансформ в безопасном диапазоне, чтобы кусок схемы всегда оставался в зоне:
 *  зум ограничен, а панорама не даёт контенту уйти за край больше, чем до [minVisible] px.
 *  [viewW]/[viewH] — размер видимой зоны. Идемпотентна (clamp(clamp(x)) == clamp(x)). */
fun clampTransform(
    transform: SchemaTransform,
    contentW: Float, contentH: Float, viewW: Float, viewH: Float,
    minVisible: Float = 48f,
): SchemaTransform {
    val z = clampZoom(transform.zoom)
    val k = fitScale(contentW, contentH, viewW, viewH) * z
    val dw = contentW * k
    val dh = contentH * k
    // The origin is taken with zero pan, so the pan limits below are offsets from the centred
    // position.
    val (ox, oy) = contentTopLeft(contentW, contentH, viewW, viewH, SchemaTransform(z, 0f, 0f))
    // pan в [требуемый_зазор - ox - dw, viewW - требуемый_зазор - ox]; требуемый зазор
    // не больше самого контента и зоны, но не меньше 1 px.
    val needSpaceX = minVisible.coerceAtMost(min(dw, viewW)).coerceAtLeast(1f)
    val needSpaceY = minVisible.coerceAtMost(min(dh, viewH)).coerceAtLeast(1f)
    // At minPanX the right edge lies needSpaceX inside the zone's left edge, and at maxPanX the
    // left edge lies needSpaceX inside its right edge; for example, ox = 0, dw = 400, viewW = 400
    // and need 48 give pan in [-352, 352].
    val minPanX = needSpaceX - ox - dw
    val maxPanX = viewW - needSpaceX - ox
    val minPanY = needSpaceY - oy - dh
    val maxPanY = viewH - needSpaceY - oy
    // Zoom is already clamped and pan already lies in the same bounds, so a second pass changes
    // nothing.
    return SchemaTransform(
        zoom = z,
        panX = transform.panX.coerceIn(minPanX, maxPanX),
        panY = transform.panY.coerceIn(minPanY, maxPanY),
    )
}

/** Итоговый трансформ после жеста «панорама + щипок», исходящий из текущего [current].
 *
 *  Масштаб меняется на [zoomFactor] вокруг точки ([focusX], [focusY]) в координатах зоны:
 *  точка контента под фокусом остаётся под ним, затем всё сдвигается на ([panX], [panY]).
 *  Результат проходит через [clampTransform]. Функция чистая и детерминированная. */
fun applySchemaGesture(
    current: SchemaTransform,
    zoomFactor: Float,
    panX: Float, panY: Float,
    focusX: Float, focusY: Float,
    contentW: Float, contentH: Float, viewW: Float, viewH: Float,
): SchemaTransform {
    // Trace: fit 2, zoom 1 → 2, content 200 wide, zone 400, focus 100 gives anchor 50, baseNewOx
    // -200 and newPanX 100, so the anchor lands at -100 + 50·4 = 100.
    val fit = fitScale(contentW, contentH, viewW, viewH)
    val newZoom = clampZoom(current.zoom * zoomFactor)

    val oldK = fit * current.zoom
    val newK = fit * newZoom
    val (oldOx, oldOy) = contentTopLeft(contentW, contentH, viewW, viewH, current)

    // Точка контента, которая сейчас под фокусом.
    val anchorLocalX = if (oldK == 0f) 0f else (focusX - oldOx) / oldK
    val anchorLocalY = if (oldK == 0f) 0f else (focusY - oldOy) / oldK

    // Центрирование контента при newZoom без панорамы.
    val baseNewOx = (viewW - contentW * newK) / 2f
    val baseNewOy = (viewH - contentH * newK) / 2f

    // Pan, при котором та же точка снова под фокусом, плюс сдвиг жеста.
    val newPanX = focusX - baseNewOx - anchorLocalX * newK + panX
    val newPanY = focusY - baseNewOy - anchorLocalY * newK + panY

    // Clamping can shift the pan, so at the limits the anchor may no longer sit exactly under the
    // focus.
    return clampTransform(SchemaTransform(newZoom, newPanX, newPanY), contentW, contentH, viewW, viewH)
}

/** Видна ли схема хоть частью (≥ [minVisible] px по ширине и высоте в пределах зоны,
 *  но не больше размеров самого контента и зоны). */
fun contentStillVisible(
    transform: SchemaTransform,
    contentW: Float, contentH: Float, viewW: Float, viewH: Float,
    minVisible: Float = 48f,
): Boolean {
    // Zoom is used as given, not clamped.
    val k = fitScale(contentW, contentH, viewW, viewH) * transform.zoom
    val (ox, oy) = contentTopLeft(contentW, contentH, viewW, viewH, transform)
    val left = ox
    val top = oy
    val right = ox + contentW * k
    val bottom = oy + contentH * k
    // The overlap is negative when the content lies wholly outside the zone on that axis.
    val overlapW = min(right, viewW) - max(left, 0f)
    val overlapH = min(bottom, viewH) - max(top, 0f)
    // These use the same required strip as clampTransform.
    val needW = minVisible.coerceAtMost(min(contentW * k, viewW)).coerceAtLeast(1f)
    val needH = minVisible.coerceAtMost(min(contentH * k, viewH)).coerceAtLeast(1f)
    // Half a pixel of slack absorbs floating-point rounding when the content sits exactly at a
    // clamp limit.
    return overlapW + 0.5f >= needW && overlapH + 0.5f >= needH
}
