/*
 * Renders a horizontally scrolling strip of chips, one per dated trip day, each showing a cover
 * thumbnail with a colored bar, a location label and a day label. DayTimeline drops undated days,
 * finds the chip matching the selected key, scrolls it into view and passes the day key back on
 * tap or optional long press. DayChip draws a single chip and changes its border and label styling
 * when selected.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import pics.waypoint.companion.ui.theme.brandCoral

/**
 * Renders nothing when every day is undated; a null or unmatched selectedDayKey highlights no chip
 * and triggers no scroll.
 */
@Composable
fun DayTimeline(
    days: List<TripDay>,
    selectedDayKey: String?,
    onDaySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    onDayLongPress: ((String) -> Unit)? = null,
) {
    // Every index below refers to this filtered list, not to days, so positions skip undated
    // entries.
    val datedDays = days.filter { !it.undated }
    if (datedDays.isEmpty()) return
    val listState = rememberLazyListState()
    // Scroll selected day into view when it changes
    val selectedIndex = datedDays.indexOfFirst { it.dayKey == selectedDayKey }
    // The effect restarts only when the selected position changes; selecting the third dated day
    // gives index 2 and animates to item 2, while a missing key gives -1, which the guard ignores.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0) listState.animateScrollToItem(selectedIndex)
    }
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.82f)),
        state = listState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by dayKey keeps each chip tied to its day when the list changes; keys must be
        // unique, because a lazy list throws on a repeated key.
        items(
            count = datedDays.size,
            key = { datedDays[it].dayKey },
            contentType = { null },
        ) { idx ->
            val day = datedDays[idx]
            // Compared against the raw key, so a chip is highlighted only when its key is an exact
            // match.
            val selected = day.dayKey == selectedDayKey
            // The long-press lambda is built only when onDayLongPress is given; otherwise null is
            // passed and the chip reacts to taps alone.
            DayChip(
                day = day,
                selected = selected,
                onClick = { onDaySelected(day.dayKey) },
                onLongClick = onDayLongPress?.let { cb -> { cb(day.dayKey) } },
            )
        }
    }
}

/**
 * Opt-in is required for combinedClickable; each chip is a fixed 80dp column, so long labels wrap
 * or ellipsize rather than widen it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DayChip(
    day: TripDay,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val primary = brandCoral
    // Only the location label follows selection; the day label keeps the variant color either way.
    val labelColor: Color = if (selected) primary else MaterialTheme.colorScheme.onSurface
    val fontWeight: FontWeight = if (selected) FontWeight.Bold else FontWeight.Medium

    Column(
        modifier = Modifier
            .width(80.dp)
            .clip(RoundedCornerShape(12.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border is chosen per selection, thick coral when selected and a faint white outline
        // otherwise, and shares the 10dp corner with the clip so the two align.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .then(
                    if (selected) {
                        Modifier.border(
                            2.5.dp,
                            primary,
                            RoundedCornerShape(10.dp),
                        )
                    } else {
                        Modifier.border(
                            1.dp,
                            Color.White.copy(alpha = 0.25f),
                            RoundedCornerShape(10.dp),
                        )
                    },
                ),
        ) {
            // Crop fills the 52dp square regardless of the thumbnail's aspect ratio.
            AsyncImage(
                model = day.cover.thumb,
                contentDescription = null,
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop,
            )
            // Declared after the image so it draws on top, laying a 4dp strip in the day's color
            // across the thumbnail's bottom edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(Color(day.colorArgb)),
            )
        }
        // Location label (top line, bolder)
        Text(
            text = day.locationLabel,
            style = MaterialTheme.typography.labelSmall,
            color = labelColor,
            fontWeight = fontWeight,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // Day label (second line, subdued)
        Text(
            text = day.label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
