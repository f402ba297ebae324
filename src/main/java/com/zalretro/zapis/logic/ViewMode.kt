package com.zalretro.zapis.logic

/** Ракурс трёхмерной схемы: свободная орбита, взгляд изнутри и три ортогональных вида по осям. */
enum class ViewMode { ORBIT, WALK, ORTHO_X, ORTHO_Y, ORTHO_Z }
