/*
 * Gives any Context a shortcut to the ZapisApp instance; the cast throws if the application class
 * is not ZapisApp.
 */
@file:JvmName("ZapisAppKt")

package com.zalretro.zapis

import android.content.Context

fun Context.zapisApp(): ZapisApp = applicationContext as ZapisApp
