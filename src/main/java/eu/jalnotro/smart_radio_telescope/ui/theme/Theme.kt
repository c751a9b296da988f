/*
 * Sets the app's Material 3 colors and picks the dark or light scheme from the system dark-mode
 * setting, with telescopeTypography for text.
 */
package eu.jalnotro.smart_radio_telescope.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val DarkBg = Color(0xFF1C1B1F)
val DarkSurface = Color(0xFF2D2C31)
val CyanAccent = Color(0xFF00B4D8)
val CyanLight = Color(0xFF48CAE4)

/**
 * Roles not set in this dark scheme keep darkColorScheme's defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CyanAccent,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF003547),
    secondary = CyanLight,
    background = DarkBg,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = Color.White,
    error = Color(0xFFFF5252),
)

/**
 * Unlike the dark scheme, this one leaves error at lightColorScheme's default.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF006782),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB9EAFF),
    secondary = Color(0xFF004E63),
    background = Color(0xFFF5FAFB),
    onBackground = Color(0xFF1A1A1A),
    surface = Color.White,
    onSurface = Color(0xFF1A1A1A),
)

@Composable
fun TelescopeTheme(
    content: @Composable () -> Unit,
) {
    // This is read on each composition, so a change in the system theme recomposes with the other
    // scheme.
    val systemDark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (systemDark) DarkColorScheme else LightColorScheme,
        typography = telescopeTypography,
        content = content,
    )
}
