package com.zalretro.zapis.logic

/** Built 3D scene geometry: flat vertex arrays for triangles, grid and axes, plus bounds and labels. */
class SceneGeometry(
    val triangles: FloatArray,
    val gridLines: FloatArray,
    val axisLines: FloatArray,
    val bounds: Aabb,
    val wallHeight: Float,
    val gridStep: Float,
    val labels: List<WorldLabel>,
    val flatPlane: Boolean,
)
