/*
 * Seeds camera and document from the constructor's arguments and starts every other field at a
 * fixed default, holding the values without any logic of its own.
 */
package com.zalretro.zapis.ui.schema

import com.zalretro.zapis.logic.Aabb
import com.zalretro.zapis.logic.PlanLabel
import com.zalretro.zapis.logic.SceneCamera
import com.zalretro.zapis.logic.Vec3
import com.zalretro.zapis.logic.schemaBounds

/**
 * Camera, bounds, label and document state of the 3D schema scene, kept in plain
 * mutable fields.
 */
internal class SceneHold(
    initial: SceneCamera,
    source: SchemaDocument?,
) {
    var camera: SceneCamera = initial
    var moved = false
    var dirty = false
    /**
     * Starts as schemaBounds(1f, 1f), matching the 1f starting values of schemaWidth and
     * schemaHeight below.
     */
    var bounds: Aabb = schemaBounds(1f, 1f)
    var aspect = 1f
    var labels: List<PlanLabel> = emptyList()
    var draggingLabel = false
    /**
     * Both grab points start as null.
     */
    var grabAnchor: Vec3? = null
    var grabFloor: Vec3? = null
    var selected = -1
    /**
     * Starts as the constructor's source, which may be null.
     */
    var document: SchemaDocument? = source
    var wall = 1f
    var schemaWidth = 1f
    var schemaHeight = 1f
}
