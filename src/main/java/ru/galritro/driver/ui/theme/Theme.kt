/*
 * Defines the brand palette and wraps content in a Material 3 theme that chooses the dark or light
 * color scheme from the system setting, with default typography.
 */
package ru.galritro.driver.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These colors are public top-level values, so other code can use them directly, and the light
 * scheme reuses most of them.
 */
val BrandBlue = Color(0xFF2463E8)
val BrandBlueSoft = Color(0xFFEAF1FF)
val Success = Color(0xFF07845D)
val Warning = Color(0xFFB45A08)
val Danger = Color(0xFFB92722)
val CanvasLight = Color(0xFFF4F6FA)
val SurfaceLight = Color(0xFFFFFFFF)
val BorderLight = Color(0xFFDCE2EC)
val TextMuted = Color(0xFF66738A)

private val LightColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = BrandBlueSoft,
    onPrimaryContainer = Color(0xFF12336F),
    secondary = Success,
    background = CanvasLight,
    surface = SurfaceLight,
    surfaceVariant = Color(0xFFEDF1F6),
    onSurfaceVariant = TextMuted,
    error = Danger,
    outline = BorderLight
)

/**
 * Roles not set here, such as onPrimary, keep the Material 3 dark defaults from darkColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF8EB0FF),
    secondary = Color(0xFF61D2A8),
    background = Color(0xFF11141A),
    surface = Color(0xFF181C24),
    surfaceVariant = Color(0xFF242A35),
    error = Color(0xFFFF8A85),
    outline = Color(0xFF3B4351)
)

@Composable
fun GalritroTheme(content: @Composable () -> Unit) {
    // The system dark setting is read again on each recomposition, so a change to that setting
    // switches the scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = Typography(),
        content = content
    )
}
