/*
 * Shows a saved schema on the detail screen: its JSON plan as a 3D scene drawn on a Canvas, with
 * buttons for the view modes and drag/pinch gestures that move the camera. One finger on a label
 * drags it over the floor, and on release its new place is saved into the JSON sidecar. A schema
 * without a readable JSON plan falls back to its PNG.
 */
package com.zalretro.zapis.ui.schema

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.zalretro.zapis.logic.PlanLabel
import com.zalretro.zapis.logic.PlanStroke
import com.zalretro.zapis.logic.PointerRoute
import com.zalretro.zapis.logic.SceneGeometry
import com.zalretro.zapis.logic.Vec3
import com.zalretro.zapis.logic.ViewMode
import com.zalretro.zapis.logic.WorldLabel
import com.zalretro.zapis.logic.applySceneGesture
import com.zalretro.zapis.logic.cameraFor
import com.zalretro.zapis.logic.draggedAnchor
import com.zalretro.zapis.logic.floorDragPoint
import com.zalretro.zapis.logic.frameOf
import com.zalretro.zapis.logic.geometryFromPlan
import com.zalretro.zapis.logic.labelPlaneY
import com.zalretro.zapis.logic.lookAt
import com.zalretro.zapis.logic.multiplyMatrices
import com.zalretro.zapis.logic.multiplyPoint
import com.zalretro.zapis.logic.ovalLoop
import com.zalretro.zapis.logic.pickLabel
import com.zalretro.zapis.logic.pointerRoute
import com.zalretro.zapis.logic.projectionMatrix
import com.zalretro.zapis.logic.rectLoop
import com.zalretro.zapis.logic.schemaToWorld
import com.zalretro.zapis.logic.worldToSchema
import com.zalretro.zapis.ui.theme.muted
import java.io.File

@Composable
fun SchemaViewer(file: File, modifier: Modifier = Modifier) {
    val document = remember(file) {
        runCatching { decodeSchema(schemaJsonFile(file).readText()) }.getOrNull()
    }
    if (document == null) {
        val bitmap = remember(file) { BitmapFactory.decodeFile(file.absolutePath) }
        Box(modifier) {
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), "Схема", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else {
                Text("Схема не открылась", color = muted)
            }
        }
        return
    }
    val geometry = remember(document) { sceneOf(document) }
    val hold = remember(document) {
        SceneHold(cameraFor(ViewMode.ORBIT, geometry.bounds, 1f), document).apply {
            bounds = geometry.bounds
            wall = geometry.wallHeight
            schemaWidth = document.width.toFloat()
            schemaHeight = document.height.toFloat()
            labels = planLabels(document)
        }
    }
    val frameTick = remember { mutableIntStateOf(0) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp)) {
            listOf(ViewMode.ORBIT to "3D", ViewMode.WALK to "Внутри", ViewMode.ORTHO_Y to "Сверху",
                ViewMode.ORTHO_Z to "Спереди", ViewMode.ORTHO_X to "Сбоку").forEach { (mode, label) ->
                FilterChip(
                    // Reading the tick recomposes the chips whenever the camera changes.
                    selected = frameTick.intValue >= 0 && hold.camera.mode == mode,
                    onClick = { hold.camera = cameraFor(mode, hold.bounds, hold.aspect); frameTick.intValue++ },
                    label = { Text(label) },
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
        }
        Canvas(
            Modifier.fillMaxWidth().weight(1f).clipToBounds().pointerInput(geometry) {
                val planeY = labelPlaneY(hold.wall)
                fun floorAt(at: Offset, anchor: Vec3) = floorDragPoint(
                    hold.camera.mode, frameOf(hold.camera, hold.bounds, hold.aspect), hold.aspect,
                    size.width.toFloat(), size.height.toFloat(), at.x, at.y, planeY, anchor,
                )
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // A touch on a label picks it; anything else moves the camera.
                    val world = worldLabels(hold, geometry)
                    val floor = floorAt(down.position, Vec3(0f, planeY, 0f))
                    hold.selected = floor?.let { pickLabel(world, it.x, it.z) } ?: -1
                    hold.grabAnchor = world.getOrNull(hold.selected)?.position
                    hold.grabFloor = hold.grabAnchor?.let { floorAt(down.position, it) }
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.count { it.pressed }
                        val anchor = hold.grabAnchor
                        val grab = hold.grabFloor
                        if (pointerRoute(hold.selected >= 0, pressed) == PointerRoute.LABEL && anchor != null && grab != null) {
                            val now = floorAt(event.changes.first().position, anchor) ?: continue
                            val (x, y) = worldToSchema(draggedAnchor(anchor, grab, now, hold.bounds, planeY), hold.schemaWidth, hold.schemaHeight)
                            hold.labels = hold.labels.mapIndexed { i, l -> if (i == hold.selected) l.copy(x = x, y = y) else l }
                            hold.dirty = true
                        } else if (pressed > 0) {
                            val pan = event.calculatePan()
                            hold.camera = applySceneGesture(
                                hold.camera, pressed, pan.x, pan.y, event.calculateZoom(), hold.bounds, hold.aspect,
                                size.width.toFloat(), size.height.toFloat(),
                            )
                        }
                        event.changes.forEach { it.consume() }
                        frameTick.intValue++
                    } while (event.changes.any { it.pressed })
                    // A moved label is written into the sidecar, so the schema opens with it there.
                    val doc = hold.document
                    if (hold.dirty && doc != null) {
                        hold.document = documentWithLabels(doc, hold.labels).also { saveSchemaDocument(file, it) }
                        hold.dirty = false
                    }
                    hold.selected = -1
                }
            }
        ) {
            frameTick.intValue
            hold.aspect = size.width / size.height.coerceAtLeast(1f)
            val frame = frameOf(hold.camera, hold.bounds, hold.aspect)
            // View and projection are built once per frame, then each point goes through both.
            val viewProjection = multiplyMatrices(projectionMatrix(frame, hold.aspect), lookAt(frame.eye, frame.target, frame.up))
            fun screen(p: Vec3): Offset? = multiplyPoint(viewProjection, p).takeIf { it[3] > 0.0001f }?.let {
                Offset((it[0] / it[3] + 1f) / 2f * size.width, (1f - it[1] / it[3]) / 2f * size.height)
            }
            fun color(a: FloatArray, i: Int) = Color(a[i + 3], a[i + 4], a[i + 5])
            fun point(a: FloatArray, i: Int) = Vec3(a[i], a[i + 1], a[i + 2])
            // Triangles are painted far to near, so nearer walls cover farther ones.
            val tris = geometry.triangles
            (0 until tris.size / 18).map { it * 18 }
                .sortedByDescending { i -> (0..2).sumOf { k -> (point(tris, i + k * 6) - frame.eye).length().toDouble() } }
                .forEach { i ->
                    val pts = (0..2).map { k -> screen(point(tris, i + k * 6)) ?: return@forEach }
                    drawPath(Path().apply {
                        moveTo(pts[0].x, pts[0].y); lineTo(pts[1].x, pts[1].y); lineTo(pts[2].x, pts[2].y); close()
                    }, color(tris, i))
                }
            listOf(geometry.gridLines, geometry.axisLines).forEach { lines ->
                for (i in 0 until lines.size / 12) {
                    val a = screen(point(lines, i * 12)) ?: continue
                    val b = screen(point(lines, i * 12 + 6)) ?: continue
                    drawLine(color(lines, i * 12), a, b, strokeWidth = 2f)
                }
            }
            val paint = android.graphics.Paint().apply { textSize = 36f; isAntiAlias = true }
            worldLabels(hold, geometry).forEach { label ->
                val at = screen(label.position) ?: return@forEach
                paint.color = label.color
                drawContext.canvas.nativeCanvas.drawText(label.text, at.x, at.y, paint)
            }
        }
    }
}

/** The labels at their current places: the built labels' sizes, anchored where the hold has them. */
private fun worldLabels(hold: SceneHold, geometry: SceneGeometry): List<WorldLabel> =
    geometry.labels.zip(hold.labels) { world, plan ->
        world.copy(position = schemaToWorld(plan.x, plan.y, hold.schemaWidth, hold.schemaHeight, labelPlaneY(hold.wall)))
    }

/** Each non-blank label of the drawing, in the order that documentWithLabels counts them. */
private fun planLabels(document: SchemaDocument): List<PlanLabel> =
    document.ops.mapNotNull { it.toDrawOp() as? DrawOp.Label }.map { PlanLabel(it.x, it.y, it.text, it.color) }

/** The stored drawing as a plan: each shape a stroke, each non-blank label a pin. */
private fun sceneOf(document: SchemaDocument): SceneGeometry {
    val strokes = ArrayList<PlanStroke>()
    document.ops.mapNotNull { it.toDrawOp() }.forEach { op ->
        when (op) {
            is DrawOp.Free -> if (!op.erase) strokes += PlanStroke(op.points, op.color, op.width, false, false)
            is DrawOp.Line -> strokes += PlanStroke(listOf(op.x1 to op.y1, op.x2 to op.y2), op.color, op.width, false, op.arrow)
            is DrawOp.Rect -> strokes += PlanStroke(rectLoop(op.x1, op.y1, op.x2, op.y2), op.color, op.width, true, false)
            is DrawOp.Oval -> strokes += PlanStroke(ovalLoop(op.x1, op.y1, op.x2, op.y2), op.color, op.width, true, false)
            is DrawOp.Label -> Unit
        }
    }
    return geometryFromPlan(document.width.toFloat(), document.height.toFloat(), strokes, planLabels(document))
}
