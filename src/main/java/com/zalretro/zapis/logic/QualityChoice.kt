/*
 * Lists four quality levels, FHD, HD, SD and LOWEST, in this ordinal order.
 */
package com.zalretro.zapis.logic

enum class QualityChoice { FHD, HD, SD, LOWEST }
