package com.zalretro.zapis.logic

/** Способ старта: качество + захват звука + persistent Surface. */
data class StartPlan(val quality: QualityChoice, val audio: Boolean, val persistent: Boolean)
