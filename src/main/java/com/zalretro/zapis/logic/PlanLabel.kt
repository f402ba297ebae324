package com.zalretro.zapis.logic

/** Plan text label placed at ([x], [y]). */
data class PlanLabel(val x: Float, val y: Float, val text: String, val color: Int)
