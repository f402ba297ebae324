/*
 * These are the route names for navigation; detail("42") fills the Detail pattern as "detail/42".
 */
package com.zalretro.zapis

object Routes {
    const val Home = "home"
    const val Settings = "settings"
    const val Voice = "voice"
    const val Video = "video"
    const val Schema = "schema"
    const val Detail = "detail/{id}"
    fun detail(id: String) = "detail/$id"
}
