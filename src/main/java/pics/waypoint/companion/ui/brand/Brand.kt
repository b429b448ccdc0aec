/*
 * Draws the brand pin from a vector path and pairs it with a two-colour wordmark. PinLogo parses
 * the outline once and maps its 44-unit design space onto the canvas with a translate and a scale.
 * WaypointWordmark sizes the pin from its font size and sets the first letter in brandCoral and
 * the rest in textColor.
 */
package pics.waypoint.companion.ui.brand

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pics.waypoint.companion.ui.theme.brandCoral
import pics.waypoint.companion.ui.theme.brandDot
import pics.waypoint.companion.ui.theme.hankenFamily

/**
 * The Waypoint pin in the signature coral, drawn to the brand's 44-unit-high viewbox.
 */
@Composable
fun PinLogo(size: Dp, modifier: Modifier = Modifier) {
    // With no keys, remember parses the path string once and reuses it on every redraw and
    // recomposition.
    val path = remember {
        PathParser()
            .parsePathString(
                "M15 37 C5 24 1 18 1 12 a14 14 0 0 1 28 0 c0 6-4 12-14 25 Z"
            )
            .toPath()
    }
    // Width keeps the 34:44 aspect, so a size of 44.dp gives a 34.dp-wide canvas.
    Canvas(modifier.size(width = size * (34f / 44f), height = size)) {
        val unit = this.size.height / 44f
        // The outline spans x 1 to 29 and y −2 to 37 in path units, so this shift places it at 3
        // to 31 and 2 to 41 inside the 34 by 44 box.
        translate(unit * 2f, unit * 4f) {
            scale(unit, unit, Offset.Zero) {
                drawPath(path, brandCoral)
                // Radius and center are in path units because this call runs inside scale, so the
                // dot stays 5 units round at any size.
                drawCircle(brandDot, radius = 5f, center = Offset(15f, 13f))
            }
        }
    }
}

/** Pin mark + bold "Waypoint" wordmark: coral W, text-colored aypoint. */
@Composable
fun WaypointWordmark(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 26.sp,
    textColor: Color = MaterialTheme.colorScheme.onBackground,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Uses only the numeric part of fontSize, so the default 26.sp gives a 33.28.dp pin.
        PinLogo(size = (fontSize.value * 1.28f).dp)
        Spacer(Modifier.width(9.dp))
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = brandCoral, fontWeight = FontWeight.ExtraBold)) {
                    append("W")
                }
                withStyle(SpanStyle(color = textColor, fontWeight = FontWeight.ExtraBold)) {
                    append("aypoint")
                }
            },
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = hankenFamily(),
            letterSpacing = (-0.02).em,
        )
    }
}
