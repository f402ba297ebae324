/*
 * Declares two plain constants, CAMERA and LABEL, with no data or behavior.
 */
package com.zalretro.zapis.logic

enum class PointerRoute { CAMERA, LABEL }
