/*
 * Runs the same gallery load under the refreshing flag, leaving the loading flag untouched.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.di.AppContainer

/**
 * Refreshing stays true for the whole suspending fetch.
 */
private suspend fun galleryRefreshLoad(
    refreshing: MutableState<Boolean>, container: AppContainer, slug: String,
    sections: MutableState<List<PhotoSection>>,
    flat: MutableState<List<PhotoDto>>,
    indexOfId: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
) { setRefreshing(refreshing, true); loadGallery(container, slug, sections, flat, indexOfId, error); setRefreshing(refreshing, false) }
