/*
 * Shows a drawing canvas with a tool bar, a colour palette, undo and a save button. Each pointer
 * gesture on the canvas is passed to handleSchemaGesture together with the ops list, the tool,
 * colour, draft and pending-text states. renderOps paints ops and draft on every draw. The text
 * tool opens a dialog through pendingText, and confirming it appends a Label op. Saving copies
 * ops, renders them into an off-screen bitmap on a background thread, writes a PNG and a JSON
 * sidecar, registers the PNG with the repository and calls maybeAutoUpload, then posts the outcome
 * back to the main thread.
 */
package com.zalretro.zapis.ui.schema

import android.os.Handler
import android.os.Looper
import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.HorizontalRule
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalretro.zapis.zapisApp
import com.zalretro.zapis.ui.theme.bg
import com.zalretro.zapis.ui.theme.line
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange
import com.zalretro.zapis.upload.maybeAutoUpload
import java.io.FileOutputStream
import kotlin.concurrent.thread

/** Free-drawing scheme editor; saves the drawing as a PNG together with its JSON description. */
@Composable
fun SchemaScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered once, so every recomposition and the save thread use the same repository
    // instance.
    val repo = remember { context.zapisApp().repository }
    // The background save hands this application context, not the screen's context, to
    // maybeAutoUpload.
    val appContext = context.applicationContext

    // A snapshot-state list, so add and removeAt redraw the Canvas; undo works by dropping the
    // last element.
    val ops = remember { mutableStateListOf<DrawOp>() }
    // Passed to renderOps separately from ops; the save passes null in its place, so this shape
    // never reaches the PNG.
    val draft = remember { mutableStateOf<DrawOp?>(null) }
    val tool = remember { mutableStateOf(Tool.PEN) }
    // palette must be non-empty, because first() throws on an empty list.
    val color = remember { mutableIntStateOf(palette.first()) }
    // Stays IntSize.Zero until the Canvas is first laid out; the save button checks for this.
    val canvasSize = remember { mutableStateOf(IntSize.Zero) }
    // A non-null value opens the text dialog and is the position where the new label is placed.
    val pendingText = remember { mutableStateOf<Offset?>(null) }
    val textValue = remember { mutableStateOf("") }

    // Null hides the message line; the text colour is chosen by its prefix.
    var message by remember { mutableStateOf<String?>(null) }
    // True while a save runs; it disables the button and stops a second save from starting.
    var busy by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(horizontal = 16.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = navy)
            }
            Text("Схема", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Success messages start with "Сохранено" and show in navy; every other message, which
        // here means the hints and errors, shows in red.
        message?.let {
            Text(
                it,
                modifier = Modifier.padding(bottom = 6.dp),
                color = if (it.startsWith("Сохранено")) navy else Color(0xFFB3261E),
            )
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(24.dp))
                .border(1.dp, line, RoundedCornerShape(24.dp))
                .onSizeChanged { canvasSize.value = it }
                .pointerInput(tool.value, color.intValue) {
                    // Runs the handler once per gesture, from the first pointer down until all
                    // pointers are up, then waits for the next one.
                    awaitEachGesture {
                        handleSchemaGesture(ops, tool, pendingText, textValue, color, draft)
                    }
                },
        ) {
            // Uses the platform canvas, so the screen and the saved PNG are drawn by the same
            // renderOps. Reading ops and draft.value here makes the Canvas redraw when either
            // changes.
            drawIntoCanvas { c -> renderOps(c.nativeCanvas, ops, draft.value) }
        }

        Spacer(Modifier.height(10.dp))

        // Tool bar.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each button only sets the tool; the selected one is highlighted by comparison with
            // tool.value.
            ToolButton("Карандаш", Icons.Outlined.Edit, tool.value == Tool.PEN) { tool.value = Tool.PEN }
            ToolButton("Линия", Icons.Outlined.HorizontalRule, tool.value == Tool.LINE) { tool.value = Tool.LINE }
            ToolButton("Стрелка", Icons.Outlined.NorthEast, tool.value == Tool.ARROW) { tool.value = Tool.ARROW }
            ToolButton("Квадрат", Icons.Outlined.CropSquare, tool.value == Tool.RECT) { tool.value = Tool.RECT }
            ToolButton("Круг", Icons.Outlined.Circle, tool.value == Tool.CIRCLE) { tool.value = Tool.CIRCLE }
            ToolButton("Текст", Icons.Outlined.Title, tool.value == Tool.TEXT) { tool.value = Tool.TEXT }
            ToolButton("Ластик", Icons.Outlined.CleaningServices, tool.value == Tool.ERASER) { tool.value = Tool.ERASER }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The selected swatch grows from 22 to 28 dp and gets an orange ring; the others keep
            // a transparent border, so every swatch is drawn the same way.
            palette.forEach { c ->
                val selected = c == color.intValue
                Box(
                    modifier = Modifier
                        .size(if (selected) 28.dp else 22.dp)
                        .clip(CircleShape)
                        .background(Color(c))
                        .border(2.dp, if (selected) orange else Color.Transparent, CircleShape)
                        .clickable { color.intValue = c },
                )
            }
            // The weighted spacer pushes the undo button to the end of the row.
            Spacer(Modifier.weight(1f))
            // Removes only the last completed op and leaves draft untouched; it does nothing on an
            // empty list.
            IconButton(onClick = { if (ops.isNotEmpty()) ops.removeAt(ops.lastIndex) }) {
                Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = "Отменить", tint = navy)
            }
        }

        Button(
            onClick = {
                if (ops.isEmpty() || busy) {
                    // An empty drawing gets a hint, while a click during a running save returns
                    // silently.
                    if (ops.isEmpty()) message = "Сначала что-нибудь нарисуйте"
                    return@Button
                }
                val snapshot = ops.toList()
                val w = canvasSize.value.width
                val h = canvasSize.value.height
                if (w <= 0 || h <= 0) {
                    // Bitmap.createBitmap throws on a width or height of zero, which is what
                    // canvasSize holds before layout.
                    message = "Холст ещё не готов"
                    return@Button
                }
                busy = true
                message = null
                val mainHandler = Handler(Looper.getMainLooper())
                thread(name = "schema-save") {
                    try {
                        // The bitmap has the canvas's pixel size at 4 bytes per pixel. For
                        // example, 1080×1500 pixels take 6,480,000 bytes.
                        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        // Null draft, so a shape still being dragged is left out of the file.
                        renderOps(android.graphics.Canvas(bmp), snapshot, null)
                        val pngFile = repo.newFile("schema")
                        // use closes the stream even if compress throws.
                        FileOutputStream(pngFile).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        bmp.recycle()
                        // The JSON sidecar records the pixel size and the ops, and is written only
                        // after the PNG.
                        schemaJsonFile(pngFile).writeText(encodeSchema(w, h, snapshot))
                        // The record is registered only after both files are written, and its id
                        // is passed to auto-upload.
                        val rec = repo.register("schema", pngFile, null)
                        maybeAutoUpload(appContext, rec.id)
                        mainHandler.post {
                            busy = false
                            message = "Сохранено: ${rec.title}"
                        }
                    } catch (e: Exception) {
                        mainHandler.post {
                            busy = false
                            message = "Не удалось сохранить схему"
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 16.dp),
            enabled = !busy,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White),
        ) {
            // The label follows busy, so it reads "Сохраняем…" while the button is disabled.
            Text(
                if (busy) "Сохраняем…" else "Сохранить с датой",
                fontWeight = FontWeight.Bold,
            )
        }
    }

    if (pendingText.value != null) {
        // Dismissing or cancelling only clears pendingText. Confirming trims the text; text that
        // is empty after trimming adds nothing but still closes the dialog. Input is capped at 200
        // characters as it is typed.
        AlertDialog(
            onDismissRequest = { pendingText.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val at = pendingText.value
                    val v = textValue.value.trim()
                    if (at != null && v.isNotEmpty()) ops.add(DrawOp.Label(at.x, at.y, v, color.intValue))
                    pendingText.value = null
                }) { Text("Добавить") }
            },
            dismissButton = {
                TextButton(onClick = { pendingText.value = null }) { Text("Отмена") }
            },
            title = { Text("Текст") },
            text = {
                OutlinedTextField(
                    value = textValue.value,
                    onValueChange = { textValue.value = it.take(200) },
                    label = null,
                    placeholder = { Text("Подпись") },
                    singleLine = true,
                )
            },
        )
    }
}

/**
 * Stacks an icon over a label, both orange when selected; otherwise the icon is navy and the label
 * muted. Because clickable comes before padding, the padded area also reacts to taps.
 */
@Composable
private fun ToolButton(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.clickable(onClick = onClick).padding(4.dp),
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = if (selected) orange else navy,
        )
        Text(
            label,
            color = if (selected) orange else muted,
            fontSize = 11.sp,
        )
    }
}
