/*
 * Wraps one gallery load in the loading flag: it sets the flag true, lets loadGallery fill
 * sections, flat list, id index and error, then clears the flag.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.di.AppContainer

/**
 * The flag clears only after the suspending load returns.
 */
private suspend fun galleryLoadingLoad(
    loading: MutableState<Boolean>, container: AppContainer, slug: String,
    sections: MutableState<List<PhotoSection>>,
    flat: MutableState<List<PhotoDto>>,
    indexOfId: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
) { setLoading(loading, true); loadGallery(container, slug, sections, flat, indexOfId, error); setLoading(loading, false) }
