package com.zalretro.zapis

import androidx.compose.runtime.Composable
import com.zalretro.zapis.ui.theme.ZapisTheme

/** The whole app inside its theme, as MainActivity sets it as content. */
@Composable
fun ZapisRoot() {
    ZapisTheme { ZapisNav() }
}
