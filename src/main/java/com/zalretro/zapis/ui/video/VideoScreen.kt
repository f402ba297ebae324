/*
 * Shows a full-screen camera preview with one record button that asks for camera and microphone
 * permissions, opens the camera through a CameraXHost and VideoRecordController pair, and starts
 * or stops recording into a file taken from the repository. Compose state drives the UI, while the
 * host's onFinalize callback reports the end of each recording back into that state, registering
 * the file on success or deleting it on error. The camera opens only once camera permission is
 * true. The controller is disposed when the screen leaves composition, and a polling effect
 * updates the timer and stops recording after three hours. Two helpers map a quality choice to a
 * CameraX Quality and suspend on a ListenableFuture.
 */
package com.zalretro.zapis.ui.video

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.diag.AppLog
import com.zalretro.zapis.logic.CameraLenses
import com.zalretro.zapis.logic.QualityChoice
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.logic.videoFinalizeText
import com.zalretro.zapis.media.CaptureFlags
import com.zalretro.zapis.ui.theme.bg
import com.zalretro.zapis.ui.theme.muted
import com.zalretro.zapis.ui.theme.navy
import com.zalretro.zapis.ui.theme.orange
import com.zalretro.zapis.upload.maybeAutoUpload
import com.zalretro.zapis.zapisApp
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

private const val TAG = "ZapisVideo"

/**
 * onBack is wired only to the top-left button; the controller is released by the DisposableEffect
 * below when the screen leaves composition, not by this callback.
 */
@Composable
fun VideoScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered once, so every click and finalize callback uses the same repository instance.
    val repo: RecordingRepository = remember { context.zapisApp().repository }

    // Starts from the current grant, so a screen opened with camera permission already given opens
    // the camera at once through the effect keyed on hasCamera; the permission result later
    // overwrites both flags.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    var hasAudio by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // 1 = основная камера, 0 = фронтальная.
    val lens = remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    // hasBack and hasFront stay false until the camera provider answers, so switching is
    // unavailable until the camera has opened.
    var hasBack by remember { mutableStateOf(false) }
    var hasFront by remember { mutableStateOf(false) }
    // recording is true from a successful start until a finalize callback clears it; startedAtMs
    // is an elapsedRealtime base for the timer.
    var recording by remember { mutableStateOf(false) }
    var startedAtMs by remember { mutableLongStateOf(0L) }
    var elapsedMs by remember { mutableLongStateOf(0L) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set while a stop is pending and cleared by either finalize callback; it disables the record
    // button and makes switchCamera return early.
    var stopping by remember { mutableStateOf(false) }

    // Created once and handed both to AndroidView and to the host, so the preview shown and the
    // preview the host uses are the same view.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Both remembered, so the controller keeps the same host across recompositions; the host's
    // provider, owner and view are filled in later by the camera-open effect.
    val host = remember { CameraXHost() }
    val controller = remember { VideoRecordController(host) }

    // Колбэки финализации. rememberUpdatedState — чтобы обработчик
    // всегда видел актуальные версии.
    val finalizeOk = rememberUpdatedState { file: File, durationMs: Long ->
        val item = repo.register("video", file, durationMs)
        maybeAutoUpload(context, item.id)
        recording = false
        stopping = false
        message = "Сохранено: ${item.title}"
    }
    val finalizeErr = rememberUpdatedState { msg: String ->
        recording = false
        stopping = false
        error = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    // Колбэк финализации записи: сохраняет файл или сообщает об ошибке.
    SideEffect {
        host.onFinalize = { event ->
            val cause = event.cause
            val msg = buildString {
                append(videoFinalizeText(event.error))
                if (cause != null) {
                    append("\n")
                    append(cause.javaClass.simpleName)
                    if (!cause.message.isNullOrBlank()) append(": ").append(cause.message)
                }
            }
            AppLog.write(context, TAG, "Finalize error=${event.error} $msg", cause)

            val file = host.outputFile
            if (event.hasError()) {
                file?.delete()
                finalizeErr.value(msg)
            } else if (file != null) {
                // Duration goes from nanoseconds to milliseconds; for example 5_000_000_000 ns
                // becomes 5000 ms.
                finalizeOk.value(file, event.recordingStats.recordedDurationNanos / 1_000_000L)
            }
        }
    }

    // Each flag is true only when the result map holds true for it; a missing key counts as
    // denied.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        hasCamera = result[Manifest.permission.CAMERA] == true
        hasAudio = result[Manifest.permission.RECORD_AUDIO] == true
        if (!hasCamera) error = "Без камеры снять видео нельзя. Разрешите её в настройках телефона."
    }

    // Открытие камеры после получения разрешения.
    LaunchedEffect(hasCamera) {
        if (!hasCamera) return@LaunchedEffect
        try {
            // Suspends until the provider future completes; a failed future throws here and lands
            // in the catch below.
            val provider = awaitDone(ProcessCameraProvider.getInstance(context))
            // Host fields are assigned before controller.prepare is called.
            host.provider = provider
            host.lifecycleOwner = lifecycleOwner
            host.previewView = previewView
            // hasCamera может бросить исключение — тогда считаем, что камеры нет.
            hasBack = runCatching { provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }
                .getOrDefault(false)
            hasFront = runCatching { provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) }
                .getOrDefault(false)

            // The back lens is preferred; front is chosen whenever back is not reported, even if
            // front was not reported either.
            val initial = if (hasBack) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            // The lens is read back from the controller rather than taken from initial, so the UI
            // follows the lens the controller actually ended on.
            if (controller.prepare(initial)) {
                lens.intValue = controller.lens
                error = null
            } else {
                error = "Камера не открылась. Закройте другие приложения, которые её занимают."
            }
        } catch (e: Exception) {
            AppLog.write(context, TAG, "camera open failed", e)
            // Falls back to the exception's class name when it has no message.
            error = "Камера не открылась: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // Keyed on Unit, so dispose runs once, when the screen leaves composition.
    DisposableEffect(Unit) {
        VideoScreenDisposable(controller)
    }

    // Recomputed on every recomposition from the two lens flags.
    val canSwitchCamera = CameraLenses.canSwitch(hasBack, hasFront)

    // Does nothing when switching is impossible or a stop is pending. The lens state is refreshed
    // from the controller whatever the outcome. Switched and SingleCamera are silent; any other
    // status shows r.error, or a fallback, as error text, in both logs and in a toast.
    fun switchCamera() {
        if (!canSwitchCamera || stopping) return
        val r = controller.switchCamera(hasBack, hasFront)
        lens.intValue = controller.lens
        Log.i(
            TAG,
            "switch status=${r.status} lens=${lens.intValue} capture=${r.captureId} " +
                "finalized=${r.recording?.finalized == true} file=${r.recording?.fileName}",
        )
        when (r.status) {
            SwitchStatus.Switched, SwitchStatus.SingleCamera -> Unit
            else -> {
                val msg = r.error ?: "Не удалось переключить камеру"
                Log.e(TAG, msg)
                error = msg
                AppLog.write(context, TAG, msg)
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Лимит длительности записи — 3 часа.
    LaunchedEffect(recording) {
        CaptureFlags.videoRecording.value = recording
        if (!recording) return@LaunchedEffect
        // Polls every 200 ms. The limit is 3 × 60 × 60 × 1000 = 10_800_000 ms; reaching it calls
        // controller.stop, and recording is cleared later by a finalize callback.
        while (recording) {
            elapsedMs = SystemClock.elapsedRealtime() - startedAtMs
            if (elapsedMs >= 3L * 60 * 60 * 1000) {
                controller.stop()
                break
            }
            delay(200)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (hasCamera) Color.Black else bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Превью камеры на весь экран.
        if (hasCamera) {
            // The factory returns the remembered previewView rather than creating a new view.
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize(),
            )
            // Двойное нажатие принимаем выше нижних элементов управления.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 200.dp)
                    .pointerInput(canSwitchCamera, lens.intValue, recording) {
                        detectTapGestures(onDoubleTap = { switchCamera() })
                    },
            )
        }

        // Назад.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp),
        ) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Назад",
                tint = if (hasCamera) Color.White else navy,
            )
        }

        // Переключатель камеры — явная кнопка, дублирует жест двойного нажатия.
        if (hasCamera && canSwitchCamera) {
            // Shown only when a camera is open and two lenses are available, the same condition
            // that enables the double-tap gesture.
            IconButton(
                onClick = { switchCamera() },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                Icon(
                    Icons.Outlined.Cameraswitch,
                    contentDescription = "Переключить камеру",
                    tint = Color.White,
                )
            }
        }

        // Таймер и кнопка записи внизу.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (hasCamera) {
                // Shows 00:00 while idle; during recording the value comes from the polling loop.
                Text(
                    if (recording) formatClock(elapsedMs) else "00:00",
                    color = Color.White,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (!hasAudio) {
                    Text(
                        "Без звука: нет доступа к микрофону",
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                }
                if (canSwitchCamera) {
                    Text(
                        "Двойное нажатие меняет камеру",
                        color = Color.White.copy(alpha = 0.80f),
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(16.dp))
            }

            // error takes precedence over message. The note area is also shown without camera
            // permission, with a prompt as the default text.
            val note = error ?: message
            if (!hasCamera || note != null) {
                Text(
                    note ?: "Нажмите кнопку и разрешите камеру. Видео сохранится на телефон.",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    color = when {
                        // The error color is used whenever an error is set, white over the black
                        // camera background, muted over the plain background.
                        error != null -> Color(0xFFFFB4AB)
                        hasCamera -> Color.White
                        else -> muted
                    },
                    textAlign = TextAlign.Center,
                )
            }

            // Большая кнопка записи.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(orange)
                    .clickable(enabled = !stopping) {
                        // Without camera permission a tap only requests both permissions and does
                        // nothing else.
                        if (!hasCamera) {
                            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
                            return@clickable
                        }
                        // A stop sets stopping, so the button stays disabled until a finalize
                        // callback clears it and a second stop cannot be sent.
                        if (recording) {
                            stopping = true
                            controller.stop()
                        } else {
                            // The file is stored on the host before start so onFinalize can find
                            // it later; the controller receives only its name. On failure the
                            // empty file is deleted and the message is shown.
                            val file = repo.newFile("video")
                            host.outputFile = file
                            val start = controller.start(file.name, hasAudio)
                            if (!start.ok) {
                                file.delete()
                                val msg = start.message ?: "Не удалось начать запись"
                                error = msg
                                AppLog.write(context, TAG, msg)
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            } else {
                                error = null
                                message = start.message
                                // startedAtMs is set in the same handler, before the recording
                                // effect restarts after recomposition, so the first elapsed
                                // reading uses the new start time.
                                recording = true
                                startedAtMs = SystemClock.elapsedRealtime()
                                elapsedMs = 0
                                AppLog.write(
                                    context,
                                    TAG,
                                    "start ok audio=${start.audio} persistent=${start.persistent} " +
                                        "quality=${start.quality}",
                                )
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Icon and description switch between stop and record with the recording flag.
                Icon(
                    if (recording) Icons.Filled.Stop else Icons.Outlined.Videocam,
                    contentDescription = if (recording) "Стоп" else "Снять видео",
                    modifier = Modifier.size(40.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Переводит выбранное качество в Quality CameraX. */
internal fun qualityOf(choice: QualityChoice): Quality = when (choice) {
    // Each choice maps to the CameraX constant of the same name.
    QualityChoice.FHD -> Quality.FHD
    QualityChoice.HD -> Quality.HD
    QualityChoice.SD -> Quality.SD
    QualityChoice.LOWEST -> Quality.LOWEST
}

/** Дожидается готовности фьючерса провайдера без блокировки потока. */
private suspend fun <T> awaitDone(future: ListenableFuture<T>): T =
    suspendCancellableCoroutine { cont ->
        future.addListener(
            {
                // Runnable::run runs this listener on whichever thread completes the future.
                // runCatching turns a failing get into a failed Result, and the isActive check
                // skips resuming a coroutine that is already cancelled.
                try {
                    if (cont.isActive) cont.resumeWith(runCatching { future.get() })
                } catch (t: Throwable) {
                    if (cont.isActive) cont.resumeWithException(t)
                }
            },
            Runnable::run,
        )
        // Cancelling the waiting coroutine also cancels the future, with interruption allowed.
        cont.invokeOnCancellation { future.cancel(true) }
    }
