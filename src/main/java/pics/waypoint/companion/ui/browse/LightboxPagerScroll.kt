package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.pager.PagerState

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
