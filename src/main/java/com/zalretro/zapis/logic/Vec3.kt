package com.zalretro.zapis.logic

import kotlin.math.sqrt

/** A point or direction in the 3D scene (metres); also carries an RGB colour for mesh vertices. */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Float) = Vec3(x * k, y * k, z * k)
    fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length() = sqrt(dot(this))
    /** Unit vector in the same direction; a zero vector stays zero. */
    fun normalized(): Vec3 = length().let { if (it == 0f) this else this * (1f / it) }
}

/** Axis-aligned box between min and max. */
data class Aabb(val min: Vec3, val max: Vec3) {
    val size get() = max - min
    val center get() = (min + max) * 0.5f
    operator fun contains(p: Vec3) =
        p.x in min.x..max.x && p.y in min.y..max.y && p.z in min.z..max.z
    fun corners() = listOf(
        Vec3(min.x, min.y, min.z), Vec3(max.x, min.y, min.z), Vec3(min.x, max.y, min.z), Vec3(max.x, max.y, min.z),
        Vec3(min.x, min.y, max.z), Vec3(max.x, min.y, max.z), Vec3(min.x, max.y, max.z), Vec3(max.x, max.y, max.z),
    )
}

/** What one view sees: eye, target and up, and either a perspective or an orthographic lens. */
data class CameraFrame(
    val eye: Vec3,
    val target: Vec3,
    val up: Vec3,
    val perspective: Boolean,
    val fovYRadians: Float,
    val orthoHalfHeight: Float,
    val near: Float,
    val far: Float,
)

/** Grows a flat vertex array of x, y, z, r, g, b: quads as two triangles, lines as vertex pairs. */
class MeshAccum {
    private val data = ArrayList<Float>()

    private fun vertex(p: Vec3, c: Vec3) {
        data += p.x; data += p.y; data += p.z; data += c.x; data += c.y; data += c.z
    }

    fun quad(a: Vec3, b: Vec3, c: Vec3, d: Vec3, color: Vec3) {
        listOf(a, b, c, a, c, d).forEach { vertex(it, color) }
    }

    fun line(a: Vec3, b: Vec3, color: Vec3) {
        vertex(a, color); vertex(b, color)
    }

    fun toArray(): FloatArray = data.toFloatArray()
}
