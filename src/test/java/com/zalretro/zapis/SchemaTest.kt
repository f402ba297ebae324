/*
 * Robolectric tests, with native graphics so screenshots hold real pixels, of the schema editor,
 * its 3D viewer and the geometry helpers in logic. The first test draws a line, a rectangle and a
 * label, then saves the schema. It reopens the schema in the detail viewer and rebuilds the
 * viewer's top-down camera with the same helpers to find the label on screen. It then drags the
 * label and checks that the saved JSON follows. The second test checks projections, label picking,
 * drag clamping, pointer routing and the world-to-schema mapping on fixed numbers.
 */
package com.zalretro.zapis

import androidx.compose.ui.geometry.Offset
import com.zalretro.zapis.logic.PointerRoute
import com.zalretro.zapis.logic.Vec3
import com.zalretro.zapis.logic.WorldLabel
import com.zalretro.zapis.logic.draggedAnchor
import com.zalretro.zapis.logic.pickLabel
import com.zalretro.zapis.logic.pointerRoute
import com.zalretro.zapis.logic.worldToSchema
import com.zalretro.zapis.logic.ViewMode
import com.zalretro.zapis.logic.cameraFor
import com.zalretro.zapis.logic.defaultWallHeight
import com.zalretro.zapis.logic.frameOf
import com.zalretro.zapis.logic.labelPlaneY
import com.zalretro.zapis.logic.projectNdc
import com.zalretro.zapis.logic.schemaBounds
import com.zalretro.zapis.logic.schemaToWorld
import com.zalretro.zapis.ui.schema.decodeSchema
import com.zalretro.zapis.ui.schema.schemaJsonFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SchemaTest {
    @Test
    fun drawnSchemaIsSavedThenOpensIn3dWhereALabelMovesAndStays() {
        val editor = Screen(mapOf("route" to Routes.Schema))
        // The drawing canvas starts 16 px from the left, under the schema heading.
        val canvas = Offset(16f, editor.boundsOf("Схема").bottom)
        // Turns a point in canvas terms into a window point, 20 px lower to stay inside the
        // canvas.
        fun at(x: Float, y: Float) = canvas + Offset(x, y + 20f)
        editor.click("Линия")
        editor.drag(listOf(at(20f, 20f), at(60f, 20f), at(120f, 20f)))
        editor.click("Квадрат")
        editor.drag(listOf(at(40f, 60f), at(80f, 100f), at(140f, 140f)))
        editor.click("Текст")
        // A drag of a single point places the text label there.
        editor.drag(listOf(at(150f, 100f)))
        editor.type("Подпись", "Кухня")
        editor.click("Добавить")
        editor.click("Сохранить с датой")
        // Saving finishes asynchronously, so the test polls up to 100 times, 20 ms apart, for the
        // saved message.
        repeat(100) { if (editor.texts().none { it.startsWith("Сохранено") }) { Thread.sleep(20); editor.idle() } }

        val rec = app.repository.list().single()
        assertEquals("schema", rec.kind)
        val png = app.repository.fileOf(rec)
        // The schema JSON is stored next to the PNG file, and schemaJsonFile finds it from the
        // PNG.
        val saved = decodeSchema(schemaJsonFile(png).readText())
        // Ops are kept in drawing order, so the label is last.
        assertEquals(listOf("line", "rect", "label"), saved.ops.map { it.type })
        val label = saved.ops.last()

        val viewer = Screen(mapOf("route" to Routes.detail(rec.id)))
        viewer.click("Сверху")
        // The viewer's canvas lies between its mode chips and the upload state line.
        val top = viewer.boundsOf("Сверху").bottom + 8f
        val area = androidx.compose.ui.geometry.Rect(20f, top, viewer.activity.window.decorView.width - 20f,
            viewer.boundsOf("Только на телефоне").top - 16f)
        val w = saved.width.toFloat()
        val h = saved.height.toFloat()
        val wall = defaultWallHeight(w, h)
        val bounds = schemaBounds(w, h, wall)
        val aspect = area.width / area.height
        // The same frame the viewer builds for its top-down mode, so world points can be mapped to
        // window pixels.
        val frame = frameOf(cameraFor(ViewMode.ORTHO_Y, bounds, aspect), bounds, aspect)
        // A point just inside the label's rectangle, which runs right of and above its anchor.
        val grip = schemaToWorld(label.points[0], label.points[1], w, h, labelPlaneY(wall)) + Vec3(1f, 0f, -1f)
        // A non-null result means the point lies in view.
        val ndc = projectNdc(frame, aspect, grip)!!
        // Maps NDC -1..1 across the canvas, flipping y because NDC up is screen up: NDC (0, 0)
        // lands at the canvas centre.
        val start = Offset(area.left + (ndc.x + 1f) / 2f * area.width, area.top + (1f - ndc.y) / 2f * area.height)
        viewer.drag(listOf(start, start + Offset(10f, 0f), start + Offset(30f, 0f)))

        val moved = decodeSchema(schemaJsonFile(png).readText()).ops.last()
        // The label moves right by more than 10 schema units, and its other coordinate stays
        // within 2.
        assertTrue("${label.points} -> ${moved.points}", moved.points[0] > label.points[0] + 10f)
        assertEquals(label.points[1], moved.points[1], 2f)

        // Outside the canvas, above the mode chips and from the status line down, no view mode draws anything.
        val root = viewer.activity.window.decorView
        // Rows above the mode chips, plus rows from the status line to the bottom of the window.
        val rows = (0 until viewer.boundsOf("3D").top.toInt()) + (viewer.boundsOf("Только на телефоне").top.toInt() until root.height)
        fun outside(mode: String): List<Int> {
            viewer.click(mode)
            val shot = shot(root)
            return rows.flatMap { y -> (0 until root.width).map { x -> shot.getPixel(x, y) } }
        }
        val plain = outside("Сверху")
        // Every other mode leaves those rows exactly as the top-down mode does.
        for (mode in listOf("3D", "Внутри", "Спереди", "Сбоку")) assertTrue(mode, outside(mode) == plain)
    }

    @Test
    fun viewModesProjectDifferentlyAndLabelsArePickedAndClamped() {
        val bounds = schemaBounds(200f, 100f)
        val corner = Vec3(90f, 5f, 40f)
        val seen = ViewMode.entries.map { mode ->
            projectNdc(frameOf(cameraFor(mode, bounds, 1.5f), bounds, 1.5f), 1.5f, corner)?.let { listOf(it.x, it.y) }
        }
        // A distinct result per mode, null included, shows that no two modes project the corner
        // alike.
        assertEquals(ViewMode.entries.size, seen.toSet().size)

        // Two labels, each 10 wide and 5 tall; their rectangles overlap between x 5 and 10.
        val labels = listOf(WorldLabel(Vec3(0f, 1f, 0f), "a", 0, 10f, 5f), WorldLabel(Vec3(5f, 1f, 0f), "b", 0, 10f, 5f))
        // The point lies inside both rectangles, and index 1, the later label, is returned.
        assertEquals(1, pickLabel(labels, 6f, -1f))
        assertEquals(0, pickLabel(labels, -1f, -5.5f))
        // A point far to the right of both labels picks nothing.
        assertNull(pickLabel(labels, 20f, -1f))
        // Anchor x 90 plus the drag of 50 would reach 140, so it is clamped to 100. z moves by
        // -10, and y stays at 1.
        assertEquals(Vec3(100f, 1f, -10f),
            draggedAnchor(Vec3(90f, 1f, 0f), Vec3(0f, 0f, 0f), Vec3(50f, 0f, -10f), bounds, 1f))
        // Two pointers always go to the camera, even with a label selected.
        assertEquals(PointerRoute.CAMERA, pointerRoute(labelSelected = true, pointerCount = 2))
        // On a 200 by 100 schema, world x 150 maps to 150 + 100 = 250 and world z 10 to 10 + 50 =
        // 60.
        assertEquals(250f to 60f, worldToSchema(Vec3(150f, 0f, 10f), 200f, 100f))
    }
}
