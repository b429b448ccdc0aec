package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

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
