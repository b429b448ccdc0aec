package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.PhotoDto

/**
 * Full-screen photo viewer over [photos], opened at [initialIndex]: swipe between photos,
 * pinch to zoom and pan, caption and place below. [sections] group runs of pages (for example
 * the map's days): entering one shows its banner for a moment and its title in the header, and
 * the arrows jump to the previous or next section.
 */
@Composable
fun Lightbox(
    photos: List<PhotoDto>,
    initialIndex: Int,
    onClose: () -> Unit,
    sections: List<LightboxSection> = emptyList(),
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val scope = rememberCoroutineScope()
        val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, (photos.size - 1).coerceAtLeast(0))) { photos.size }
        var zoomed by remember { mutableStateOf(false) }
        val lastSec = remember { mutableIntStateOf(-1) }
        val banner = remember { mutableStateOf<LightboxSection?>(null) }
        val shown = remember { mutableStateOf<LightboxSection?>(null) }

        // The section of the current page, tracked as the pager settles on each page. A new page
        // starts unzoomed, so swiping works again after a section arrow left a zoomed photo.
        LaunchedEffect(pagerState, sections) {
            snapshotFlow { pagerState.currentPage }.collect { page ->
                zoomed = false
                val secIdx = sections.indexOfFirst { page >= it.start && page < it.start + it.count }
                updateLightboxSection(secIdx, sections.getOrNull(secIdx), lastSec, banner, shown)
            }
        }
        LaunchedEffect(banner.value) { clearBannerAfterDelay(banner) }

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                // While a photo is zoomed in, one finger pans it instead of turning the page.
                userScrollEnabled = !zoomed,
                key = { photos[it].id },
            ) { page ->
                ZoomablePhoto(photos[page], onZoomChanged = { zoomed = it })
            }

            // Header: close, the current section and the position.
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().background(Color.Black.copy(alpha = 0.4f)).padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                val secIdx = sections.indexOf(shown.value)
                if (sections.isNotEmpty()) {
                    IconButton(
                        onClick = { sections.getOrNull(secIdx - 1)?.let { scope.launch { scrollToSectionEnd(pagerState, it) } } },
                        enabled = secIdx > 0,
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous section", tint = Color.White) }
                }
                Column(Modifier.weight(1f)) {
                    shown.value?.let { sec ->
                        Text(sec.title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        if (sec.subtitle.isNotBlank()) Text(sec.subtitle, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                    }
                }
                if (sections.isNotEmpty()) {
                    IconButton(
                        onClick = { sections.getOrNull(secIdx + 1)?.let { scope.launch { scrollToSectionStart(pagerState, it) } } },
                        enabled = secIdx in 0 until sections.size - 1,
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next section", tint = Color.White) }
                }
                Text("${pagerState.currentPage + 1} / ${photos.size}", color = Color.White, modifier = Modifier.padding(horizontal = 12.dp))
            }

            // Footer: caption, place, date and uploader of the current photo.
            photos.getOrNull(pagerState.currentPage)?.let { p ->
                Column(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()
                        .background(Color.Black.copy(alpha = 0.4f)).padding(16.dp),
                ) {
                    if (p.description.isNotBlank()) Text(p.description, color = Color.White)
                    val meta = listOfNotNull(p.place, p.country, p.takenAt?.take(10), p.byLabel).filter { it.isNotBlank() }
                    if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
                }
            }

            // Banner shown for a moment on entering a section.
            banner.value?.let { sec ->
                Column(
                    Modifier.align(Alignment.Center).clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.7f)).padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(sec.title, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    if (sec.subtitle.isNotBlank()) Text(sec.subtitle, color = Color.White.copy(alpha = 0.8f))
                }
            }
        }
    }
}

/** One page: the medium-size photo, zoomable by pinch and pannable while zoomed. */
@Composable
private fun ZoomablePhoto(photo: PhotoDto, onZoomChanged: (Boolean) -> Unit) {
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    AsyncImage(
        model = photo.medium,
        contentDescription = photo.description.ifBlank { photo.place },
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { boxSize.value = it }
            .pointerInput(photo.id) { awaitEachGesture { awaitZoomGesture(scale, onZoomChanged, offset, boxSize) } }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
    )
}

/** Sets the scale (kept within 1–5), re-clamps the offset to it and reports whether zoomed in. */
private fun setScale(
    onZoomChanged: (Boolean) -> Unit,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    boxSize: MutableState<IntSize>,
    newScale: Float,
) {
    val s = newScale.coerceIn(1f, 5f)
    scale.floatValue = s
    offset.value = clampOffset(boxSize, offset.value, s)
    onZoomChanged(s > 1f)
}

/** Keeps the scaled photo covering its box: at scale s it may move (s - 1) / 2 of the box each way. */
private fun clampOffset(boxSize: MutableState<IntSize>, offset: Offset, scale: Float): Offset {
    val maxX = boxSize.value.width * (scale - 1f) / 2f
    val maxY = boxSize.value.height * (scale - 1f) / 2f
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * When the pager enters a different section, remembers its index and shows
 * that section in the banner and the header.
 */
private fun updateLightboxSection(
    secIdx: Int,
    section: LightboxSection?,
    lastSec: MutableIntState,
    banner: MutableState<LightboxSection?>,
    shown: MutableState<LightboxSection?>,
) {
    // Comparing with the last seen index makes the banner reappear only on entering a new section,
    // not on every page turn inside one.
    if (secIdx != lastSec.intValue) {
        lastSec.intValue = secIdx
        // A null section still records the index, leaving banner and header unchanged.
        if (section != null) {
            banner.value = section
            shown.value = section
        }
    }
}

private suspend fun clearBannerAfterDelay(
    banner: MutableState<LightboxSection?>,
) {
    if (banner.value != null) {
        // Waits 2200 ms; if cancelled first, the banner is not cleared.
        delay(2200)
        banner.value = null
    }
}

private suspend fun scrollToSectionStart(
    pagerState: PagerState,
    next: LightboxSection,
) {
    pagerState.animateScrollToPage(next.start)
}

private suspend fun scrollToSectionEnd(
    pagerState: PagerState,
    prev: LightboxSection,
) {
    // Last page of the section, e.g. start 10 and count 4 give page 13.
    pagerState.animateScrollToPage(prev.start + prev.count - 1)
}

/**
 * Pinch-to-zoom and pan gesture loop for one pointer sequence. Multi-finger
 * input, or any input while zoomed in, is taken over; a single finger at
 * scale 1 is left to the pager.
 */
private suspend fun AwaitPointerEventScope.awaitZoomGesture(
    scale: MutableFloatState,
    onZoomChanged: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    boxSize: MutableState<IntSize>,
) {
    var event: PointerEvent
    // requireUnconsumed = false lets the loop start even when another handler has already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    while (true) {
        event = awaitPointerEvent()
        val count = event.changes.count { it.pressed }
        // A single finger at scale 1 is neither read nor consumed here, so the pager keeps its
        // swipe.
        if (count > 1 || scale.floatValue > 1f) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            // zoom is a ratio since the last event, multiplied onto the current scale, e.g. 2 ×
            // 1.5 = 3.
            if (zoom != 1f) setScale(onZoomChanged, scale, offset, boxSize, scale.floatValue * zoom)
            if (scale.floatValue > 1f && pan != Offset.Zero) {
                // Panning applies only while zoomed in, and the offset is clamped to the box at
                // the new scale.
                offset.value = clampOffset(boxSize, offset.value + pan, scale.floatValue)
            }
            // Consuming moved pointers keeps the pager from scrolling during a pinch or pan.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
        // The sequence ends once every finger is lifted.
        if (event.changes.none { it.pressed }) break
    }
    // Snap back to identity if we ended up barely zoomed in.
    if (scale.floatValue > 1f && scale.floatValue < 1.25f) setScale(onZoomChanged, scale, offset, boxSize, 1f)
}
