/*
 * Runs one gallery load between raising and clearing the loading flag, so the UI can show progress
 * while galleryScreenLoad suspends.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.PhotosResponse

/** Reloads the gallery's photos while the loading flag is set. */
public suspend fun loadWithLoadingFlag(
    loading: MutableState<Boolean>,
    loadPhotos: suspend (String) -> PhotosResponse,
    slug: String,
    isAdmin: MutableState<Boolean>,
    sections: MutableState<List<PhotoSection>>,
    flat: MutableState<List<PhotoDto>>,
    indexOfId: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
): Unit {
    // Set before the load so that observers see true for its whole duration.
    loading.value = true
    galleryScreenLoad(loadPhotos, slug, isAdmin, sections, flat, indexOfId, error)
    // Cleared only after galleryScreenLoad returns normally; if it throws, this line is skipped.
    loading.value = false
}
