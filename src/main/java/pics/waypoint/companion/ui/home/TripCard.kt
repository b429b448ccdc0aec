/*
 * Draws a home-screen trip tile as a stack of layers inside one Box, where later children paint
 * over earlier ones. The gradient from vacationGradient is the bottom layer, then the optional
 * cover photo, a dark scrim, the pin logo, the text column and, when requested, a share button.
 * VisibilityPill builds the small label above the trip name from the trip's visibility and the
 * user's role.
 */
package pics.waypoint.companion.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.ui.brand.PinLogo
import pics.waypoint.companion.ui.theme.hankenFamily

/**
 * Full-bleed trip card: a per-slug accent gradient is always present, the
 * cover image (if any) draws over it, and a bottom scrim keeps the title
 * legible over any photo.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TripCard(
    trip: VacationDto,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    onShare: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and the click handler, so the gradient, photo and press
    // feedback all stay inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(152.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(vacationGradient(trip.slug))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null or blank cover skips the image entirely, so the slug gradient stays visible
        // instead of an empty image area.
        trip.cover?.takeIf { it.isNotBlank() }?.let { cover ->
            AsyncImage(
                model = cover,
                contentDescription = trip.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The scrim covers the bottom 104 of the card's 152 dp and fades from clear to 55% black,
        // which sits behind the title and photo count.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(104.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)),
                    ),
                ),
        )
        // The logo is placed after the image and scrim, so it draws above them in the top-right
        // corner.
        PinLogo(
            size = 30.dp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(14.dp)
                .alpha(0.55f),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            VisibilityPill(trip.visibility, trip.role)
            Spacer(Modifier.height(8.dp))
            Text(
                text = trip.name,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = hankenFamily(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The count line is hidden at zero or below; 1 renders "1 photo" and 3 renders "3
            // photos".
            if (trip.photoCount > 0) {
                Text(
                    text = "${trip.photoCount} photo${if (trip.photoCount == 1) "" else "s"}",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // The button exists only when a share callback is passed, and it is placed last so it
        // draws above everything else in the bottom-right corner.
        if (onShare != null) {
            IconButton(onClick = onShare, modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp)) {
                Icon(Icons.Filled.Share, contentDescription = "Share ${trip.name}",
                    tint = Color.White.copy(alpha = 0.6f))
            }
        }
    }
}

/**
 * The role test is an exact, case-sensitive match, so "Admin" shows "SHARED"; for an admin, a
 * visibility of "private" shows "PRIVATE".
 */
@Composable
private fun VisibilityPill(visibility: String, role: String) {
    // Trips where the user is not an admin are labeled "SHARED" instead of
    // showing the trip's visibility.
    val label = if (role != "admin") "SHARED" else visibility.uppercase()
    // RoundedCornerShape(50) is a percentage, which rounds the ends fully into a pill; padding is
    // applied after the background, so it adds space inside the tint.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.22f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(
            text = label,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Deterministic accent gradient from the vacation slug (hue from a string
 * hash, slightly shifted second stop) so a no-cover card still reads as a
 * colored tile rather than a flat colour.
 */
fun vacationGradient(slug: String): Brush {
    // The same slug always gives the same hash and therefore the same colours, but String.hashCode
    // can be negative.
    val hash = slug.hashCode()
    // Kotlin's % keeps the dividend's sign, so 360 is added and the result is reduced again; a
    // hash of -370 gives -10, then 350, then 350, keeping the hue in 0..359.
    val hue = (((hash % 360) + 360) % 360).toFloat()
    val start = Color.hsl(hue, 0.55f, 0.44f)
    // The second stop is 26 degrees further round the wheel and wraps, so hue 350 becomes 16; its
    // lower lightness makes the tile darken toward the bottom.
    val end = Color.hsl((hue + 26f) % 360f, 0.62f, 0.27f)
    return Brush.verticalGradient(listOf(start, end))
}
