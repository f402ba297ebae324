package com.zalretro.zapis.ui.video

import com.zalretro.zapis.logic.QualityChoice

/** Итог устойчивого запуска: что реально вышло написать и с каким результатом. */
data class RobustStart(
    val ok: Boolean,
    /** Реально ли пишется звук. */
    val audio: Boolean,
    /** Переживает ли запись перепривязку камеры. */
    val persistent: Boolean,
    /** Выставленный бакет качества. */
    val quality: QualityChoice?,
    /** Пояснение для пользователя: что пришлось урезать или почему запись не началась. */
    val message: String?,
)
