/*
 * Defines one light and one dark Material 3 color scheme from a small shared palette, and a theme
 * wrapper that picks between them by the system dark-mode setting. Each light accent has a paler
 * twin that takes the same role in the dark scheme. Content inside WifiCheckTheme reads its colors
 * through MaterialTheme.colorScheme.
 */
package ru.zalranex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * These base accents feed the light scheme, and each *Light twin fills the same role in the dark
 * scheme.
 */
private val Blue = Color(0xFF1F4E9C)

private val BlueLight = Color(0xFFAEC6FF)

private val Amber = Color(0xFF8B5000)

private val AmberLight = Color(0xFFFFB870)

private val Green = Color(0xFF006D3B)

private val GreenLight = Color(0xFF73DA9A)

private val Red = Color(0xFFBA1A1A)

private val RedLight = Color(0xFFFFB4AB)

/**
 * Roles not set here, such as background and surface, keep the lightColorScheme defaults.
 */
private val LightColors: ColorScheme =
    lightColorScheme(
        primary = Blue,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD8E2FF),
        onPrimaryContainer = Color(0xFF001B3E),
        secondary = Amber,
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFFFDDB6),
        onSecondaryContainer = Color(0xFF2C1600),
        tertiary = Green,
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFB7F2CC),
        onTertiaryContainer = Color(0xFF00210E),
        error = Red,
        onError = Color.White,
        errorContainer = Color(0xFFFFDAD6),
        onErrorContainer = Color(0xFF410002),
    )

/**
 * For primary, secondary and error, the on-container color reuses the light scheme's container
 * color.
 */
private val DarkColors: ColorScheme =
    darkColorScheme(
        primary = BlueLight,
        onPrimary = Color(0xFF002E69),
        primaryContainer = Color(0xFF00458F),
        onPrimaryContainer = Color(0xFFD8E2FF),
        secondary = AmberLight,
        onSecondary = Color(0xFF482900),
        secondaryContainer = Color(0xFF693C00),
        onSecondaryContainer = Color(0xFFFFDDB6),
        tertiary = GreenLight,
        onTertiary = Color(0xFF00391C),
        tertiaryContainer = Color(0xFF00522A),
        onTertiaryContainer = Color(0xFF8FF7B4),
        error = RedLight,
        onError = Color(0xFF690005),
        errorContainer = Color(0xFF93000A),
        onErrorContainer = Color(0xFFFFDAD6),
    )

/**
 * Public, unlike the palette, so other composables can size tappable elements; nothing in this
 * file applies it.
 */
val MinTouch: Dp = 56.dp

@Composable
fun WifiCheckTheme(content: @Composable () -> Unit) {
    // The scheme follows the system setting, and nothing here lets the app override it.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
