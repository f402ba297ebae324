/*
 * Runs microphone recording as a foreground service driven by start and stop intents, writing AAC
 * audio into an MPEG-4 file from the repository and registering it when stopped. A start passes a
 * permission check, then the foreground notification, recorder setup and a wake lock. A
 * main-thread tick then publishes elapsed time and levels to VoiceSession and refreshes the
 * notification. A stop intent, the three-hour limit, a recorder setup failure and onDestroy all
 * end in cleanup, which the cleaned flag limits to one run per session. A later start on the same
 * instance calls resetIdle first so cleanup can run again.
 */
package com.zalretro.zapis.media

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.zalretro.zapis.MainActivity
import com.zalretro.zapis.R
import com.zalretro.zapis.data.RecordingRepository
import com.zalretro.zapis.logic.formatClock
import com.zalretro.zapis.upload.maybeAutoUpload

import java.io.File
import java.util.ArrayDeque

class VoiceRecordService : Service() {
    /**
     * Main-looper handler: the tick and the limit-reached cleanup both run here, so service state
     * is touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Rolling window of the latest maxAmplitude samples, capped at 32 by tick; at one sample per
     * 200 ms that spans about 6.4 seconds.
     */
    private val amplitudes = ArrayDeque<Int>()

    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAt = 0L
    /**
     * True only between a successful recorder start and cleanup; blocks double starts and tells
     * cleanup whether stop() must be called.
     */
    private var sessionActive = false
    /**
     * Set once startForeground succeeds, so cleanup removes the notification only when it was
     * shown.
     */
    private var foregroundUp = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Whole second last shown in the notification; -1 makes the first tick (second 0) post an
     * update.
     */
    private var lastNotifiedSec = -1L
    /**
     * Set by the first cleanup so later calls, such as onDestroy after stopSelf, return at once;
     * cleared only by resetIdle.
     */
    private var cleaned = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or unknown action tears down an idle service and leaves a running session alone.
        when (intent?.action) {
            ACTION_STOP -> cleanup(save = true, limitHit = false)
            ACTION_START -> {
                // A finished but not yet destroyed instance still has cleaned set, so it is reset
                // here or the next session's cleanup would be skipped.
                if (!sessionActive && cleaned) resetIdle()
                startRecording()
            }
            else -> if (!sessionActive) cleanup(save = false, limitHit = false)
        }
        // NOT_STICKY: the system does not recreate the service after killing it, so a lost session
        // is not resumed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Saves whatever was being recorded if the service is destroyed mid-session; after a
        // normal stop cleaned makes this a no-op.
        cleanup(save = true, limitHit = false)
        super.onDestroy()
    }

    /**
     * Restores per-session fields to their initial values; recorder and wake lock were already
     * nulled by the previous cleanup.
     */
    private fun resetIdle() {
        cleaned = false
        foregroundUp = false
        startedAt = 0L
        output = null
        lastNotifiedSec = -1L
        amplitudes.clear()
    }

    private fun startRecording() {
        // A repeated ACTION_START while recording is ignored.
        if (sessionActive) return

        val permitted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        // Reports the error and stops; the later onDestroy cleanup finds no active session, so
        // nothing is saved.
        if (!permitted) {
            VoiceSession.error("Нет доступа к микрофону")
            stopSelf()
            return
        }

        try {
            // Goes foreground with the microphone type before touching the recorder, as
            // startForegroundService requires; if the system refuses, the start ends with an
            // error.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(0L),
                microphoneType(),
            )
            foregroundUp = true
        } catch (_: Exception) {
            VoiceSession.error("Система не разрешила запись в фоне. Откройте приложение и попробуйте снова.")
            stopSelf()
            return
        }

        val repo = RecordingRepository(this)
        // The file is created before the recorder so the failure path can delete it.
        val file = repo.newFile("voice")
        output = file

        try {
            val created = createRecorder()
            recorder = created
            created.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(128_000)
                setAudioSamplingRate(44_100)
                setOutputFile(file.absolutePath)
                // At MAX_DURATION_MS the recorder stops itself and reports through the info
                // listener.
                setMaxDuration(MAX_DURATION_MS)
                setOnInfoListener { _, what, _ ->
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // Posted to the main handler so cleanup runs on the same thread as
                        // everything else; limitHit adds the limit note to the saved message.
                        handler.post { cleanup(save = true, limitHit = true) }
                    }
                }
                // MediaRecorder needs the setters in this order before prepare(): source, format,
                // encoder settings, file; a state error throws into the catch below.
                prepare()
                start()
            }
            // Marked active only after start() succeeds, so a failed start reaches cleanup with
            // wasRecording false and stop() is never called.
            sessionActive = true
            startedAt = SystemClock.elapsedRealtime()
            amplitudes.clear()
            acquireWake()
            VoiceSession.recording(0L, emptyList())
            // The first tick runs right away and then reschedules itself every 200 ms.
            handler.post(tick)
        } catch (_: Exception) {
            // The empty file is deleted and output cleared before cleanup, which then only
            // releases resources; failure stays null there, so this error message is not
            // overwritten.
            file.delete()
            output = null
            releaseRecorder()
            VoiceSession.error("Не удалось начать запись. Проверьте микрофон.")
            cleanup(save = false, limitHit = false)
        }
    }

    /**
     * Tears down a session and decides its outcome; runs at most once until resetIdle.
     */
    private fun cleanup(save: Boolean, limitHit: Boolean) {
        if (cleaned) return
        cleaned = true

        val wasRecording = sessionActive
        sessionActive = false
        // Drops pending ticks and any queued limit cleanup before the recorder is released, so no
        // tick reads a released recorder.
        handler.removeCallbacksAndMessages(null)

        val file = output
        // Measured on the elapsedRealtime clock: startedAt 5,000 and now 65,000 gives 60,000 ms; 0
        // if recording never began.
        val duration = if (startedAt == 0L) 0L else {
            SystemClock.elapsedRealtime() - startedAt
        }

        var failure: String? = null
        if (wasRecording) {
            try {
                // stop() throws a RuntimeException when no valid data was captured, typically
                // right after start; the partial file is then deleted and reported as too short.
                recorder?.stop()
            } catch (_: RuntimeException) {
                failure = "Запись слишком короткая"
                file?.delete()
            }
        }

        // Released whatever the outcome.
        releaseRecorder()
        releaseWake()

        if (foregroundUp) {
            foregroundUp = false
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        }

        // Registered only on a requested save of a real session whose file exists and is
        // non-empty; otherwise the file is not registered.
        if (save && wasRecording && failure == null && file != null && file.exists() && file.length() > 0L) {
            val repo = RecordingRepository(this)
            val recording = repo.register("voice", file, duration)
            // The new recording is handed to maybeAutoUpload by id right after registration.
            maybeAutoUpload(this, recording.id)
            VoiceSession.saved(recording.title + if (limitHit) " Достигнут лимит 3 часа." else "")
        } else if (failure != null) {
            VoiceSession.error(failure)
        }

        // Ends the service in every outcome; onDestroy's own cleanup call then returns early.
        stopSelf()
    }

    /**
     * MediaRecorder(Context) on Android 12 and later; the no-arg constructor below that.
     */
    private fun createRecorder(): MediaRecorder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            MediaRecorder()
        }
    }

    /**
     * reset and release are wrapped separately so a recorder in a bad state still gets released
     * and the field cleared.
     */
    private fun releaseRecorder() {
        try { recorder?.reset() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
    }

    private fun acquireWake() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // A partial wake lock keeps the CPU running with the screen off. It is not
            // reference-counted, so the single release in releaseWake frees it. The timeout is the
            // limit plus a minute: 10,800,000 + 60,000 = 10,860,000 ms.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zapis:voice").apply {
                setReferenceCounted(false)
                acquire(MAX_DURATION_MS + 60_000L)
            }
        } catch (_: Exception) {}
    }

    private fun releaseWake() {
        try {
            // The isHeld check skips a lock whose timeout already ran out.
            wakeLock?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) {}
        wakeLock = null
    }

    /** Samples the input level for the waveform and refreshes the notification once per second. */
    private val tick = object : Runnable {
        override fun run() {
            // Stops rescheduling once cleanup has cleared sessionActive.
            if (!sessionActive) return
            val amp = try {
                // maxAmplitude is the peak since the previous read, so each tick yields one level;
                // a null recorder or an exception counts as 0.
                recorder?.maxAmplitude ?: 0
            } catch (_: Exception) {
                0
            }
            // Drops the oldest sample at 32 so the deque stays a fixed-size window.
            if (amplitudes.size >= 32) amplitudes.removeFirst()
            amplitudes.addLast(amp)
            val elapsed = SystemClock.elapsedRealtime() - startedAt
            // toList hands VoiceSession a copy, so the UI never sees the deque change.
            VoiceSession.recording(elapsed, amplitudes.toList())

            val sec = elapsed / 1_000
            // Rebuilt only when the whole second changes: at 1,000, 1,200 … 1,800 ms sec stays 1,
            // so one update per second instead of five.
            if (sec != lastNotifiedSec) {
                lastNotifiedSec = sec
                notificationManager().notify(NOTIFICATION_ID, buildNotification(elapsed))
            }
            handler.postDelayed(this, 200)
        }
    }

    /**
     * FOREGROUND_SERVICE_TYPE_MICROPHONE on Android 11 and later; earlier versions get NONE.
     */
    private fun microphoneType(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
        }
    }

    /**
     * Low-importance channel with no sound so the ongoing notification stays silent; created in
     * onCreate, before any startForeground.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Запись голоса",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Показывается, пока идёт запись голоса"
            setSound(null, null)
        }
        notificationManager().createNotificationChannel(channel)
    }

    private fun notificationManager(): NotificationManager {
        return getSystemService(NotificationManager::class.java)!!
    }

    /**
     * Tapping opens MainActivity with extra open=voice; the Stop action sends ACTION_STOP to this
     * service.
     */
    private fun buildNotification(elapsedMs: Long): Notification {
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_VOICE)
        // Request codes 1 and 2 keep the two PendingIntents distinct; UPDATE_CURRENT refreshes
        // their extras on reuse.
        val contentIntent = PendingIntent.getActivity(
            this,
            1,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = Intent(this, VoiceRecordService::class.java).setAction(ACTION_STOP)
        val stopPending = PendingIntent.getService(
            this,
            2,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // elapsedMs 0 gives the plain label; otherwise formatClock appends the running time.
        val elapsed = if (elapsedMs <= 0) "Идёт запись" else "Идёт запись · ${formatClock(elapsedMs)}"
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle("Запись 1 клик")
            .setContentText(elapsed)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .addAction(R.drawable.ic_stat_mic, "Стоп", stopPending)
            .setColor(0xFFFF6A1A.toInt())
        // FOREGROUND_SERVICE_IMMEDIATE on Android 12 and later shows the notification without the
        // system's display delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        return builder.build()
    }

    companion object {
        const val ACTION_START = "com.zalretro.zapis.VOICE_START"
        const val ACTION_STOP = "com.zalretro.zapis.VOICE_STOP"

        private const val CHANNEL_ID = "zapis_voice"
        private const val NOTIFICATION_ID = 41
        /**
         * Three hours: 3 * 60 * 60 * 1,000 = 10,800,000 ms, used for setMaxDuration and the wake
         * lock timeout.
         */
        private const val MAX_DURATION_MS = 3 * 60 * 60 * 1_000

        /**
         * startForegroundService obliges the service to call startForeground soon; startRecording
         * does so right after the permission check. Without the microphone permission it cannot,
         * so the service is started plainly and its permission check reports the error and stops
         * it.
         */
        fun start(context: Context) {
            val intent = Intent(context, VoiceRecordService::class.java).setAction(ACTION_START)
            val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (permitted) ContextCompat.startForegroundService(context, intent) else context.startService(intent)
        }

        /**
         * If no instance exists, the new one runs cleanup with nothing to save and stops itself.
         */
        fun stop(context: Context) {
            val intent = Intent(context, VoiceRecordService::class.java).setAction(ACTION_STOP)
            context.startService(intent)
        }
    }
}
