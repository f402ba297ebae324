/*
 * Drives video recording on top of a CameraHost. prepare binds the chosen lens with the first
 * quality that binds. start walks the startPlans ladder, rebinding quality per plan until
 * host.start succeeds. switchCamera rebinds the other lens under the existing captureId, without
 * recreating the capture graph. captureId, readyQuality and lens are shared state: bindQuality is
 * the only place that recreates the graph, and it always binds to whatever lens currently holds.
 */
package com.zalretro.zapis.ui.video

import com.zalretro.zapis.logic.CameraLenses
import com.zalretro.zapis.logic.QualityChoice
import com.zalretro.zapis.logic.StartFailure
import com.zalretro.zapis.logic.startPlans

/**
 * Контроллер записи видео: попытки старта по лестнице планов и смена камеры
 * поверх [CameraHost]. Состояние записи хранится здесь, а не в UI.
 */
class VideoRecordController(private val host: CameraHost) {
    /** Идентификатор текущего capture-графа; меняется только в [bindQuality]. */
    var captureId: Int = 0
        private set

    /** Качество, привязанное для текущего captureId. */
    private var readyQuality: QualityChoice? = null

    /** Выставленная камера; по умолчанию задняя (1). */
    var lens: Int = CameraLenses.BACK
        private set

    /**
     * Latest started recording; kept after it finalizes and replaced only by a successful start.
     */
    var recording: ActiveRecording? = null
        private set

    /** Переживает ли активная запись перепривязку камеры. */
    var persistent: Boolean = false
        private set

    /** Привязать камеру [initialLens], перебирая качества, пока одно не привяжется.
     *  @return false, если не привязалось ни одно качество. */
    fun prepare(initialLens: Int): Boolean {
        lens = initialLens
        return bindWithFallback()
    }

    /**
     * Устойчивый старт по лестнице [startPlans]: каждый уровень привязывает своё
     * качество и пробует записать. Отказ по звуку или по перепривязке исключает
     * такие уровни дальше; прочие отказы просто ведут к следующему уровню.
     */
    fun start(fileName: String, wantAudio: Boolean): RobustStart {
        // Refuses only while a recording is unfinalized. The reported audio and persistent values
        // echo the request and the current flag, not a new attempt.
        if (recording?.finalized == false) {
            return RobustStart(false, wantAudio, persistent, null, "Запись уже идёт")
        }

        // Exclusions learned during this call only; each start begins with both cleared.
        var droppedAudio = false
        var droppedPersistent = false
        for (plan in startPlans(wantAudio)) {
            // For example, after an AUDIO failure every remaining plan with audio is skipped, so
            // only silent plans are tried.
            if (droppedAudio && plan.audio) continue
            if (droppedPersistent && plan.persistent) continue
            // The graph is recreated only when the plan's quality differs from the ready one; a
            // bind failure just moves on to the next plan.
            if (!bindQuality(plan.quality)) continue
            when (val attempt = host.start(captureId, fileName, plan.audio, plan.persistent)) {
                is StartAttemptResult.Started -> {
                    recording = attempt.recording
                    persistent = plan.persistent
                    // With wantAudio, a silent non-persistent plan yields both sentences joined by
                    // a space; an audio persistent plan yields a blank string, which becomes null.
                    val note = buildString {
                        if (wantAudio && !plan.audio) {
                            append("Звук недоступен, пишем без звука.")
                        }
                        if (!plan.persistent) {
                            if (isNotEmpty()) append(" ")
                            append("Смена камеры во время записи на этом телефоне недоступна.")
                        }
                    }.ifBlank { null }
                    return RobustStart(true, plan.audio, plan.persistent, plan.quality, note)
                }
                is StartAttemptResult.Failed -> when (attempt.kind) {
                    StartFailure.AUDIO -> droppedAudio = true
                    StartFailure.PERSISTENT -> droppedPersistent = true
                    // These kinds exclude nothing, so later plans with the same features are still
                    // tried.
                    StartFailure.BIND, StartFailure.OTHER -> Unit
                }
            }
        }
        return RobustStart(false, false, false, null, "Не удалось начать запись")
    }

    /**
     * Смена камеры без потери записи. Если запись не переживает перепривязку —
     * [SwitchStatus.NotPersistent]; если после перепривязки запись завершилась —
     * [SwitchStatus.RecordingLost].
     */
    fun switchCamera(hasBack: Boolean, hasFront: Boolean): SwitchOutcome {
        val active = recording
        // With no recording, a finalized one or a persistent one, the switch goes ahead.
        if (active != null && !active.finalized && !active.persistent) {
            return outcome(
                SwitchStatus.NotPersistent,
                "На этом телефоне нельзя сменить камеру, не останавливая запись",
            )
        }
        if (!CameraLenses.canSwitch(hasBack, hasFront)) {
            return outcome(SwitchStatus.SingleCamera)
        }
        val next = CameraLenses.other(lens)
        // The switch keeps the same capture graph and only moves the lens binding, which is what
        // lets a persistent recording continue.
        val captureIdAtEntry = captureId
        val recordingAtEntry = recording

        host.unbindAll()
        val attach = host.bind(next, captureIdAtEntry)
        if (attach.isFailure) {
            // Вернуть прежнюю камеру; lens не меняется.
            host.unbindAll()
            // The result of restoring is ignored: BindFailed is returned even if rebinding the old
            // lens fails as well.
            host.bind(lens, captureIdAtEntry)
            return outcome(SwitchStatus.BindFailed, attach.exceptionOrNull()?.message)
        }
        // The other lens is bound now, so lens follows it on the Switched and RecordingLost paths.
        lens = next
        // Lost when the recording seen at entry has finalized by now, or the recording field no
        // longer points to it.
        if (recordingAtEntry != null && (recordingAtEntry.finalized || recording != recordingAtEntry)) {
            return outcome(
                SwitchStatus.RecordingLost,
                "Запись завершилась при смене камеры",
            )
        }
        return outcome(SwitchStatus.Switched)
    }

    fun stop() {
        val current = recording ?: return
        // Stop is only requested and the reference is kept, so start keeps refusing until the
        // recording reports finalized.
        if (!current.finalized) current.requestStop()
    }

    /** Пробуем качества по порядку, пока одно не привяжется. */
    private fun bindWithFallback(): Boolean {
        // Declaration order of QualityChoice sets the preference, and the first quality that binds
        // wins.
        for (quality in QualityChoice.entries) {
            if (bindQuality(quality)) return true
        }
        return false
    }

    /** Привязать ровно это качество и объявить его готовым. Если то же качество
     *  уже привязано, граф не пересоздаётся. */
    private fun bindQuality(quality: QualityChoice): Boolean {
        // captureId 0 means no graph has been created yet, so the cached quality is not trusted
        // then.
        if (readyQuality == quality && captureId != 0) return true
        captureId = host.recreate(quality)
        // Every existing binding is cleared before the current lens is bound to the newly created
        // graph.
        host.unbindAll()
        val ok = host.bind(lens, captureId).isSuccess
        // Новый граф заменил прежний, поэтому при неудаче готового качества нет.
        readyQuality = if (ok) quality else null
        return ok
    }

    /**
     * Snapshots lens, captureId and recording at return time, so BindFailed reports the unchanged
     * lens.
     */
    private fun outcome(status: SwitchStatus, error: String? = null): SwitchOutcome =
        SwitchOutcome(status, lens, captureId, recording, error)
}
