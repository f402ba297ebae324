/*
 * Shows one stored recording by id: it reads the record from the app repository, prints its date,
 * size and length, plays it according to its kind, and offers upload, share and delete actions.
 * DetailScreen re-reads the record whenever the repository's shared revision flow emits, so upload
 * state and errors refresh on screen without navigating away. Voice files go to AudioPlayer, which
 * keeps one MediaPlayer per file path and releases it on dispose. Video uses a platform VideoView,
 * and every other kind goes to SchemaViewer. Deleting needs a confirmation dialog, and sharing
 * goes through FileProvider so the receiving app gets a read grant.
 */
package com.zalretro.zapis.ui.detail

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.zalretro.zapis.data.Recording
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.logic.formatDate
import com.zalretro.zapis.logic.formatTime
import com.zalretro.zapis.logic.humanBytes
import com.zalretro.zapis.logic.mimeFor
import com.zalretro.zapis.ui.schema.SchemaViewer
import com.zalretro.zapis.ui.theme.bg
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange
import com.zalretro.zapis.ui.theme.zapisCard
import com.zalretro.zapis.upload.enqueueUpload
import com.zalretro.zapis.zapisApp
import java.io.File
import java.time.ZoneId

/**
 * Просмотр записи: воспроизведение, отправка на сервер, «Поделиться» и удаление.
 */
@Composable
fun DetailScreen(id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The app-level repository is looked up once, on first composition, and reused after that.
    val repo = remember { context.zapisApp().repository }
    val revision by RecordingRepository.revision.collectAsState()
    // revision в ключе: перечитываем запись при изменениях в репозитории
    val item = remember(revision, id) { repo.get(id) }
    // Drives the delete dialog drawn after the Column; plain remember means it is not kept across
    // configuration changes.
    var confirmDelete by remember { mutableStateOf(false) }
    // The zone is captured once, and both formatDate and formatTime use it so the date and time
    // agree.
    val zone = remember { ZoneId.systemDefault() }

    Column(Modifier.fillMaxSize().background(bg).padding(horizontal = 20.dp)) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "Назад", tint = navy) }
            Text(item?.title ?: "Запись", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (item == null) {
            Text("Запись не найдена.", color = muted, modifier = Modifier.padding(top = 24.dp))
            // This return leaves DetailScreen itself, not just the Column, so the delete dialog
            // below is skipped too; the header row still shows, with the fallback title.
            return
        }
        // The path may point to a file that no longer exists, so the size text below checks
        // exists() first.
        val file = repo.fileOf(item)

        Text(
            "${formatDate(item.createdAtEpochMs, zone)} · ${formatTime(item.createdAtEpochMs, zone)}",
            color = muted
        )
        // The duration is appended only when durationMs is non-null and positive: null or 0 gives
        // the size alone, while 65000 gives the size plus " · " and formatClock(65000).
        Text(
            (if (file.exists()) humanBytes(file.length()) else "файла нет") +
                (item.durationMs?.takeIf { it > 0 }?.let { " · ${formatClock(it)}" } ?: ""),
            color = muted, fontSize = 13.sp
        )

        Spacer(Modifier.height(12.dp))

        // Only the exact strings "voice" and "video" select a player; any other kind falls through
        // to SchemaViewer, which takes the remaining height through weight(1f).
        when (item.kind) {
            "voice" -> AudioPlayer(file)
            "video" -> AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // The controller is anchored to the VideoView itself, so its controls
                        // appear over the video.
                        val mc = MediaController(ctx).also { it.setAnchorView(this) }
                        setMediaController(mc)
                        setVideoPath(file.absolutePath)
                        // Playback starts on its own as soon as the video is prepared and plays
                        // once, without looping.
                        setOnPreparedListener { it.isLooping = false; start() }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(280.dp).zapisCard()
            )
            else -> SchemaViewer(file = file, modifier = Modifier.fillMaxWidth().weight(1f))
        }

        Spacer(Modifier.height(16.dp))
        Text(uploadLabel(item), color = navy, fontWeight = FontWeight.Medium)
        // The upload error text is shown in red under the status line only while it is non-null.
        item.uploadError?.let { Text(it, color = Color(0xFFB3261E), fontSize = 13.sp) }

        Spacer(Modifier.height(12.dp))
        // Tapping enqueues an upload for this id even when the state is already "uploaded"; only
        // the button label changes in that case.
        Button(
            onClick = { enqueueUpload(context, item.id, true) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.White)
        ) {
            Text(
                if (item.uploadState == "uploaded") "Отправить на сервер ещё раз"
                else "Отправить на сервер",
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The MIME type comes from the recording's kind through mimeFor and becomes the share
            // intent's type.
            OutlinedButton(
                onClick = { share(context, file, mimeFor(item.kind)) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp)
            ) { Icon(Icons.Outlined.Share, null); Text("  Поделиться") }
            OutlinedButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(16.dp)
            ) { Icon(Icons.Outlined.DeleteOutline, null); Text("  Удалить") }
        }
    }

    // Confirm deletes by id, closes the dialog and then calls onBack; dismiss and Cancel only
    // clear the flag.
    if (confirmDelete && item != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить запись?") },
            text = { Text("Локальный файл и его метаданные будут удалены.") },
            confirmButton = {
                TextButton(onClick = {
                    repo.delete(item.id)
                    confirmDelete = false
                    onBack()
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Отмена") }
            }
        )
    }
}

@Composable
private fun AudioPlayer(file: File) {
    // Keyed by path, so a different file gets a new player instance instead of reusing a released
    // one.
    val player = remember(file.absolutePath) { MediaPlayer() }
    var playing by remember { mutableStateOf(false) }
    var ready by remember { mutableStateOf(false) }
    // MediaPlayer.prepare() is synchronous and runs here during composition setup. Any exception,
    // such as a missing or unreadable file, leaves ready false, and the play button then ignores
    // taps. onDispose releases the player when the path changes or the screen leaves composition.
    DisposableEffect(file.absolutePath) {
        try {
            player.setDataSource(file.absolutePath)
            // When playback finishes, playing is reset so the icon switches back to play.
            player.setOnCompletionListener { playing = false }
            player.prepare()
            ready = true
        } catch (_: Exception) { ready = false }
        onDispose { player.release() }
    }
    Row(
        modifier = Modifier.fillMaxWidth().zapisCard().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Toggles between pause and start, keeping playing in step with the player so the icon and
        // description match.
        IconButton(onClick = {
            if (!ready) return@IconButton
            if (playing) { player.pause(); playing = false } else { player.start(); playing = true }
        }) {
            Icon(
                if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                contentDescription = if (playing) "Пауза" else "Слушать",
                tint = orange
            )
        }
        Text(if (ready) "Слушать запись" else "Не удалось открыть звук", color = navy)
    }
}

/**
 * Maps the stored upload state string to a status label; null or any unlisted value reads as "only
 * on the phone".
 */
private fun uploadLabel(item: Recording): String = when (item.uploadState) {
    "uploaded" -> "На сервере"
    "pending" -> "Ждёт отправки"
    "failed" -> "Не отправилось"
    else -> "Только на телефоне"
}

fun share(context: Context, file: File, mime: String) {
    // The authority must match the FileProvider declared for packageName plus ".fileprovider";
    // getUriForFile throws IllegalArgumentException for files outside that provider's configured
    // paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the chosen app open the content URI without having its own storage
        // access.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping the intent in a chooser always shows the app picker, titled "Поделиться".
    context.startActivity(Intent.createChooser(intent, "Поделиться"))
}
