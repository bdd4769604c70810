/*
 * Picks the light or dark palette from the system setting and derives a Material 3 scheme from
 * five of its colors. It then exposes the palette through LocalEchoColors and the scheme through
 * MaterialTheme to everything in content.
 */
package com.xt.echoo.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val LightColors = EchoColors(
    bg = Color(0xFFF7F2EB),
    card = Color(0xFFFFFFFF),
    cardBack = Color(0xFFEADCD2),
    cardHigh = Color(0xFFFFFFFC),
    cardLow = Color(0xFFEDE0D4),
    cardRim = Color(0xF2FFFFFF),
    warm = Color(0xFFDB8F7B),
    soft = Color(0xFFF0D1C2),
    mist = Color(0xFFF5EDE6),
    deep = Color(0xFF945C50),
    ink = Color(0xFF403833),
    fade = Color(0xFF9E8F85)
)

private val DarkColors = EchoColors(
    bg = Color(0xFF14110F),
    card = Color(0xFF26211F),
    cardBack = Color(0xFF332B26),
    cardHigh = Color(0xFF38302B),
    cardLow = Color(0xFF171413),
    cardRim = Color(0x4DFFFFFF),
    warm = Color(0xFFE69980),
    soft = Color(0xFF59423A),
    mist = Color(0xFF2E2724),
    deep = Color(0xFFE6A68C),
    ink = Color(0xFFEAE0D9),
    fade = Color(0xFFA69487)
)

/**
 * Static local: readers are not tracked, so a palette switch recomposes the whole provided
 * subtree, and LightColors is used wherever no EchooTheme sits above the reader.
 */
val LocalEchoColors = staticCompositionLocalOf { LightColors }

@Composable
fun EchooTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colors = if (dark) DarkColors else LightColors
    // Both branches fill the same five slots; other Material roles keep the library's light or
    // dark defaults, so components using them won't follow the palette.
    val material = if (dark) {
        darkColorScheme(
            primary = colors.warm, background = colors.bg, onBackground = colors.ink,
            surface = colors.card, onSurface = colors.ink
        )
    } else {
        lightColorScheme(
            primary = colors.warm, background = colors.bg, onBackground = colors.ink,
            surface = colors.card, onSurface = colors.ink
        )
    }
    CompositionLocalProvider(LocalEchoColors provides colors) {
        MaterialTheme(colorScheme = material, content = content)
    }
}
