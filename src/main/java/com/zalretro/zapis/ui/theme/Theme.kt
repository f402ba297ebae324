/*
 * Defines a fixed light color palette and wraps content in MaterialTheme with it, mapping orange
 * to primary and navy to secondary and text colors. zapisCard turns any modifier into a white card
 * with 24dp rounded corners and a 2dp shadow.
 */
package com.zalretro.zapis.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val navy = Color(0xFF1B2A4A)

val orange = Color(0xFFFF6A1A)

val bg = Color(0xFFF4F6F8)

val muted = Color(0xFF8E96A8)

val line = Color(0xFFE4E8F0)

private val Colors = lightColorScheme(
    primary = orange,
    onPrimary = Color.White,
    secondary = navy,
    onSecondary = Color.White,
    background = bg,
    onBackground = navy,
    surface = Color.White,
    onSurface = navy,
    surfaceVariant = Color(0xFFEEF1F6),
    onSurfaceVariant = muted,
    outline = line,
)

fun Modifier.zapisCard(): Modifier {
    val shape = RoundedCornerShape(24.dp)
    // The shadow and the white fill use the same rounded shape, so the card's edge and its shadow
    // line up.
    return shadow(2.dp, shape).background(Color.White, shape)
}

@Composable
fun ZapisTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
