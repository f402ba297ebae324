package com.zalretro.zapis.data

/** Адрес сервера, токен и флаг автозагрузки. */
data class ServerSettings(
    val baseUrl: String = "",
    val token: String = "",
    val autoUpload: Boolean = false,
)
