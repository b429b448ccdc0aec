package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.PhotosResponse

/** Loads the gallery's photos into the screen state. */
public suspend fun loadGalleryPhotos(
    loadPhotos: suspend (String) -> PhotosResponse,
    slug: String,
    isAdmin: MutableState<Boolean>,
    sections: MutableState<List<PhotoSection>>,
    flat: MutableState<List<PhotoDto>>,
    indexOfId: MutableState<Map<String, Int>>,
    error: MutableState<String?>,
): Unit = galleryScreenLoad(loadPhotos, slug, isAdmin, sections, flat, indexOfId, error)
