/*
 * Wraps one galleryScreenLoad call in the refreshing flag, so a refresh indicator can be driven
 * separately from the loading flag that loadWithLoadingFlag uses.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.PhotosResponse

/** Reloads the gallery's photos while the refreshing flag is set. */
public suspend fun refreshGalleryPhotos(
    refreshing: MutableState<Boolean>,
    loadPhotos: suspend (String) -> PhotosResponse,
    slug: String,
    isAdmin: MutableState<Boolean>,
    sections: MutableState<List<PhotoSection>>,
    flat: MutableState<List<PhotoDto>>,
    indexOfId: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
): Unit {
    // Raised before suspending, so the flag reads true while the load is in flight.
    refreshing.value = true
    galleryScreenLoad(loadPhotos, slug, isAdmin, sections, flat, indexOfId, error)
    // Reached only if the load returns without throwing; otherwise refreshing stays true.
    refreshing.value = false
}
