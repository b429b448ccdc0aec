/*
 * Draws a sheet pinned to the bottom of the map whose height is picked from one of three anchors
 * and animated, holding a header summary and a horizontal pager of photos. The caller owns both
 * the anchor and the selected index; the sheet only reads them and reports changes through its
 * callbacks. Selection flows both ways: a new selectedPhotoIndex scrolls the pager, and a page the
 * pager settles on is sent back through onSelectPhotoIndex. Vertical drags add up in a float state
 * that is turned into a one-step anchor change when the drag stops.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import kotlinx.coroutines.flow.drop
import pics.waypoint.companion.data.net.PhotoDto

/**
 * The map's sheet: at Peek a line about the photos, at Half and Full a filmstrip of the geotagged
 * photos that follows the map's selection. Settling on a photo selects it, tapping it opens it,
 * dragging or tapping the header moves the sheet between anchors. Editors can hide or unhide a photo.
 */
@Composable
fun MapBottomSheet(
    photos: List<PhotoDto>,
    days: List<TripDay>,
    selectedPhotoIndex: Int,
    sheet: SheetAnchor,
    onAnchorChanged: (SheetAnchor) -> Unit,
    onSelectPhotoIndex: (Int) -> Unit,
    onOpenPhoto: (index: Int, photoId: String) -> Unit,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    editable: Boolean = false,
    onToggleHidden: (photoId: String, hidden: Boolean) -> Unit = { _, _ -> },
) {
    // The page count is read through a lambda, so it follows photos.size on each recomposition
    // rather than the size seen at first composition.
    val pager = rememberPagerState { photos.size }
    // Lets the long-lived settled-page collector compare against the latest selection without
    // being restarted.
    val selected by rememberUpdatedState(selectedPhotoIndex)
    // The filmstrip follows the map's selection...
    LaunchedEffect(selectedPhotoIndex, photos.size) {
        // Skips indices outside photos, such as -1 or an index past a list that has shrunk, and
        // skips the scroll when the pager is already on that page.
        if (selectedPhotoIndex in photos.indices && selectedPhotoIndex != pager.currentPage) {
            // When this scroll settles, the settled page equals selected, so the collector below
            // does not send it back as a new selection.
            pager.animateScrollToPage(selectedPhotoIndex)
        }
    }
    // ...and a page the user settles on becomes the selection. The pager's count follows the
    // current photos, which this effect's first-composition list would not.
    LaunchedEffect(pager) {
        // drop(1) skips the settled page emitted when collection starts, so first showing the
        // sheet does not replace the selection with page 0.
        snapshotFlow { pager.settledPage }.drop(1).collect { page ->
            if (page != selected && page < pager.pageCount) onSelectPhotoIndex(page)
        }
    }
    // Drag distance in pixels since the last drag ended; onDragStopped resets it to zero so each
    // gesture is judged on its own.
    val drag = remember { mutableFloatStateOf(0f) }

    BoxWithConstraints(modifier) {
        // Peek is a fixed 88dp, and the inset is added to every anchor. For example, with
        // maxHeight 800dp and bottomInset 24dp, Half is 360 + 24 = 384dp.
        val target = when (sheet) {
            SheetAnchor.Peek -> 88.dp
            SheetAnchor.Half -> maxHeight * 0.45f
            SheetAnchor.Full -> maxHeight * 0.9f
        } + bottomInset
        // A new anchor or a new inset animates the height toward the new target instead of jumping
        // to it.
        val height by animateDpAsState(target, label = "sheet")
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(height)
                .draggable(
                    rememberDraggableState { drag.floatValue += it },
                    Orientation.Vertical,
                    onDragStopped = {
                        // Up by more than a little opens one step, down closes one.
                        val step = when {
                            // Negative drag means upward. A total of -55 gives a step of 1, +30
                            // gives 0 and keeps the anchor, and the new ordinal is clamped to
                            // 0..2, so a further drag past the first or last anchor changes
                            // nothing.
                            drag.floatValue < -40f -> 1
                            drag.floatValue > 40f -> -1
                            else -> 0
                        }
                        drag.floatValue = 0f
                        onAnchorChanged(SheetAnchor.entries[(sheet.ordinal + step).coerceIn(0, 2)])
                    },
                ),
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            // This padding matches the inset added to the target, so the header and pager keep the
            // height the anchor alone gives.
            Column(Modifier.padding(bottom = bottomInset)) {
                val photo = photos.getOrNull(selectedPhotoIndex)
                // Takes the first day whose photos include the selected photo's id. It is null
                // when no photo is selected or no day holds it, and the header then falls back to
                // a count.
                val day = photo?.let { p -> days.firstOrNull { d -> d.photos.any { it.id == p.id } } }
                // Tapping the header moves Peek to Half and any other anchor to Peek, so from Full
                // a tap goes straight down to Peek.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onAnchorChanged(if (sheet == SheetAnchor.Peek) SheetAnchor.Half else SheetAnchor.Peek) }
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .width(36.dp)
                            .height(4.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)),
                    )
                    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Blank parts are dropped before joining, so an empty locationLabel shows
                        // "Day 3" rather than "Day 3 · ".
                        Text(
                            text = when {
                                photos.isEmpty() -> "No photos with a location yet"
                                day == null -> if (photos.size == 1) "1 photo on the map" else "${photos.size} photos on the map"
                                else -> listOf(if (day.undated) "Undated" else "Day ${day.ordinal}", day.locationLabel)
                                    .filter { it.isNotBlank() }.joinToString(" · ")
                            },
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The counter is 1-based and appears only when the selected index falls
                        // inside photos.
                        if (photo != null) {
                            Text(
                                "${selectedPhotoIndex + 1} / ${photos.size}",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // weight(1f) gives the pager whatever height is left under the header, which is
                // little or none at Peek.
                HorizontalPager(
                    state = pager,
                    contentPadding = PaddingValues(horizontal = 32.dp),
                    pageSpacing = 12.dp,
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(bottom = 12.dp),
                ) { page ->
                    val p = photos[page]
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onOpenPhoto(page, p.id) },
                    ) {
                        // Hidden photos stay in the pager but are drawn at 0.45 alpha.
                        AsyncImage(
                            model = p.medium,
                            contentDescription = p.description.ifBlank { "Photo ${page + 1}" },
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().alpha(if (p.hidden) 0.45f else 1f),
                        )
                        if (editable) {
                            // Sends the flipped hidden flag. The icon and alpha change only once
                            // the caller passes photos with the updated flag.
                            FilledTonalIconButton(
                                onClick = { onToggleHidden(p.id, !p.hidden) },
                                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(36.dp),
                            ) {
                                Icon(
                                    if (p.hidden) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                    contentDescription = if (p.hidden) "Unhide photo" else "Hide photo",
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
