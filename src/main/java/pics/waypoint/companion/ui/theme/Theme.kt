/*
 * Builds the app's Material 3 theme from the shared palette colors by defining one light and one
 * dark color scheme. WaypointTheme picks a scheme from its darkTheme flag, which defaults to the
 * system setting, and publishes the same flag through LocalAppDarkTheme so content can branch on
 * it.
 */
package pics.waypoint.companion.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

// Whether the app is rendering in dark mode, provided by WaypointTheme.
val LocalAppDarkTheme = staticCompositionLocalOf { false }

/**
 * Roles not set here keep the Material light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Ink,
    onPrimary = OnDarkText,
    secondary = Coral,
    onSecondary = OnDarkText,
    background = Cream,
    onBackground = SlateText,
    surface = Cream,
    onSurface = SlateText,
    surfaceVariant = Sand,
)

/**
 * Coral serves as primary here in place of Ink.
 */
private val DarkColors = darkColorScheme(
    primary = Coral,
    onPrimary = OnDarkText,
    secondary = Coral,
    onSecondary = OnDarkText,
    background = InkDark,
    onBackground = OnDarkText,
    surface = InkDark,
    onSurface = OnDarkText,
    surfaceVariant = SandDark,
    onSurfaceVariant = MutedOnDark,
)

@Composable
fun WaypointTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Being a static local, a change to darkTheme recomposes the whole content subtree rather than
    // only its readers.
    CompositionLocalProvider(LocalAppDarkTheme provides darkTheme) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = waypointTypography(),
            content = content,
        )
    }
}
