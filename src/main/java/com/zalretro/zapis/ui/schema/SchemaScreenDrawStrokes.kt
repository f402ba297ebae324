/*
 * Handles one pointer gesture on the schema canvas, writing results into state the caller owns. On
 * each move the shape is rebuilt from every point so far and shown through preview, then moved
 * into strokes on release.
 */
package com.zalretro.zapis.ui.schema

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

// Один жест: для текста запоминает точку ввода, иначе строит фигуру по движению пальца и добавляет её в список.
internal suspend fun AwaitPointerEventScope.handleSchemaGesture(
    strokes: SnapshotStateList<DrawOp>,
    tool: MutableState<Tool>,
    textAt: MutableState<Offset?>,
    textValue: MutableState<String>,
    color: MutableIntState,
    preview: MutableState<DrawOp?>,
) {
    // Because requireUnconsumed is false, a press already consumed by another handler still starts
    // a gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (tool.value == Tool.TEXT) {
        textAt.value = down.position
        textValue.value = ""
        return
    }
    val points = mutableListOf(down.position.x to down.position.y)
    preview.value = opFrom(tool.value, color.intValue, points)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull()
        // Only the first pointer is followed, and the loop ends once it lifts.
        if (change == null || !change.pressed) break
        if (change.positionChange() != Offset.Zero) change.consume()
        points.add(change.position.x to change.position.y)
        // Tool and color are read again on every event, so switching them mid-gesture changes the
        // shape.
        preview.value = opFrom(tool.value, color.intValue, points)
    }
    val done = preview.value
    preview.value = null
    // The preview is cleared either way, and shapes rejected by isTiny are not kept.
    if (done != null && !isTiny(done)) strokes.add(done)
}
