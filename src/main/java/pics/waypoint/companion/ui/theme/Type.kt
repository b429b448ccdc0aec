/*
 * Sets the app's font family on every style in Material 3's default type scale and returns the
 * result as the typography. Each style is copied from a default Typography() with only the font
 * family changed, so sizes, weights, line heights and letter spacing stay Material's. hankenFamily
 * maps each of its four font resources to one weight.
 */
package pics.waypoint.companion.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import pics.waypoint.companion.R

/** Hanken Grotesk in the four weights the app ships. */
@Composable
fun hankenFamily(): FontFamily = FontFamily(
    Font(R.font.hanken_grotesk_regular, FontWeight.Normal),
    Font(R.font.hanken_grotesk_medium, FontWeight.Medium),
    Font(R.font.hanken_grotesk_bold, FontWeight.Bold),
    Font(R.font.hanken_grotesk_extrabold, FontWeight.ExtraBold),
)

/** Material's type scale set in [hankenFamily]. */
@Composable
fun waypointTypography(): Typography {
    val family = hankenFamily()
    val base = Typography()
    // copy changes only the font family, so every other attribute of the style stays as the
    // default scale has it.
    fun TextStyle.hanken() = copy(fontFamily = family)
    return Typography(
        displayLarge = base.displayLarge.hanken(),
        displayMedium = base.displayMedium.hanken(),
        displaySmall = base.displaySmall.hanken(),
        headlineLarge = base.headlineLarge.hanken(),
        headlineMedium = base.headlineMedium.hanken(),
        headlineSmall = base.headlineSmall.hanken(),
        titleLarge = base.titleLarge.hanken(),
        titleMedium = base.titleMedium.hanken(),
        titleSmall = base.titleSmall.hanken(),
        bodyLarge = base.bodyLarge.hanken(),
        bodyMedium = base.bodyMedium.hanken(),
        bodySmall = base.bodySmall.hanken(),
        labelLarge = base.labelLarge.hanken(),
        labelMedium = base.labelMedium.hanken(),
        labelSmall = base.labelSmall.hanken(),
    )
}
