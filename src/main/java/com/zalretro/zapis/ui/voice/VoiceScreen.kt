/*
 * Builds the one-button voice recording screen from the shared VoiceSession state, recomposing
 * whenever that state emits new recording, elapsed time, amplitude, error or message values. A tap
 * on the big circle either stops VoiceRecordService or, once RECORD_AUDIO is granted (asking for
 * it first if needed), starts the service. A denied microphone and a failed start are both
 * reported through VoiceSession.error, so they appear in the same status line under the button.
 * Waveform turns the latest amplitudes into a row of centered rounded bars.
 */
package com.zalretro.zapis.ui.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.media.VoiceRecordService
import com.zalretro.zapis.media.VoiceSession
import com.zalretro.zapis.ui.theme.bg
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange

@Composable
fun VoiceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Collecting the flow ties every field read below to recomposition, so the button colour,
    // icon, clock and bars follow the session without local state.
    val ui by VoiceSession.state.collectAsState()

    // Only the microphone result decides what happens next; a refused notification permission does
    // not block recording.
    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val micOk = result[Manifest.permission.RECORD_AUDIO] == true
        if (micOk) {
            startVoice(context)
        } else {
            VoiceSession.error("Без микрофона записать голос нельзя. Разрешите его в настройках телефона.")
        }
    }

    // Runs once when the screen enters composition; a leftover message is cleared only when
    // nothing is recording, so returning to a running recording keeps its current text.
    LaunchedEffect(Unit) {
        if (!VoiceSession.state.value.recording) VoiceSession.clearMessage()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Заголовок с кнопкой назад
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Голос", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = navy)
                Text("Одно нажатие — запись", color = muted, fontSize = 13.sp)
            }
        }

        // Leftover height is split 1 to 1.2 between this spacer and the bottom one, which places
        // the button group slightly above the vertical middle.
        Spacer(Modifier.weight(1f))

        // Большая кнопка: нажатие запускает запись, повторное — останавливает.
        Box(
            modifier = Modifier
                .size(210.dp)
                .shadow(28.dp, CircleShape, clip = false, ambientColor = orange.copy(alpha = 0.45f), spotColor = orange)
                .clip(CircleShape)
                .background(if (ui.recording) Color(0xFFE24E12) else orange)
                .clickable {
                    // While recording, a tap only stops the service and skips the permission check
                    // entirely.
                    if (ui.recording) {
                        VoiceRecordService.stop(context)
                        return@clickable
                    }
                    val hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    // When the microphone is already granted, recording starts straight away
                    // without asking for notifications; otherwise start happens in the launcher
                    // callback.
                    if (hasMic) startVoice(context) else permissionRequest.launch(neededPermissions())
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    if (ui.recording) Icons.Filled.Stop else Icons.Filled.Mic,
                    contentDescription = if (ui.recording) "Стоп" else "Запись",
                    tint = Color.White,
                    modifier = Modifier.size(54.dp),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    if (ui.recording) "СТОП" else "ЗАПИСЬ",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.height(28.dp))
        Text(formatClock(ui.elapsedMs), fontSize = 56.sp, fontWeight = FontWeight.Bold, color = navy)
        Spacer(Modifier.height(12.dp))
        Waveform(
            amplitudes = ui.amplitudes,
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
        )

        Spacer(Modifier.height(16.dp))
        // Priority is error, then message, then the default hint, so an error hides any normal
        // message.
        val text = ui.error ?: ui.message ?: "Нажмите круг. Запись идёт, даже если экран погас. Ещё раз — стоп и сохранение."
        // Red is used only when an error is shown, even if a message is also set.
        val color = if (ui.error != null) Color(0xFFB3261E) else muted
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = color,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.weight(1.2f))
    }
}

/**
 * Builds the array handed to the permission launcher: RECORD_AUDIO always, plus POST_NOTIFICATIONS
 * on API 33 and higher.
 */
private fun neededPermissions(): Array<String> {
    val list = mutableListOf(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list.add(Manifest.permission.POST_NOTIFICATIONS)
    return list.toTypedArray()
}

/**
 * Any exception from starting the service becomes a user-visible error instead of escaping the
 * click handler or permission callback.
 */
private fun startVoice(context: Context) {
    try {
        VoiceRecordService.start(context)
    } catch (e: Exception) {
        VoiceSession.error("Не удалось начать запись.")
    }
}

@Composable
private fun Waveform(amplitudes: List<Int>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // With no amplitudes yet, 28 zero bars act as a flat placeholder; otherwise at most the
        // newest 32 values are drawn.
        val bars = if (amplitudes.isEmpty()) List(28) { 0 } else amplitudes.takeLast(32)
        if (bars.isEmpty()) return@Canvas

        val gap = 6.dp.toPx()
        // Width shares what remains after the gaps; e.g. 1000 px wide, 28 bars and an 18 px gap
        // give (1000 − 27×18)/28 ≈ 18.4 px, and the result never drops below 2 px.
        val barW = ((size.width - (bars.size - 1) * gap) / bars.size).coerceAtLeast(2f)
        // Clamping to at least 1 keeps the division below from dividing by zero when every value
        // is zero.
        val maxAmp = bars.maxOrNull()?.coerceAtLeast(1) ?: 1
        bars.forEachIndexed { i, value ->
            val h = (size.height * if (value == 0) 0.12f else value.toFloat() / maxAmp * 0.82f + 0.18f)
            val x = i * (barW + gap)
            drawRoundRect(
                color = if (value == 0) muted.copy(alpha = 0.45f) else orange,
                topLeft = Offset(x, (size.height - h) / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f, barW / 2f),
            )
        }
    }
}
