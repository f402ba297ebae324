package com.zalretro.zapis.logic

/** One plan stroke: a polyline of points, optionally closed or ending in an arrow. */
data class PlanStroke(
    val points: List<Pair<Float, Float>>,
    val color: Int,
    val width: Float,
    val closed: Boolean,
    val arrow: Boolean,
)
