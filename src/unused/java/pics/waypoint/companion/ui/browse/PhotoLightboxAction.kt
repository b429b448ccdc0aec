/*
 * Builds a click callback that opens the lightbox at a photo's position.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.PhotoDto

/**
 * The index is looked up by id when clicked; an unknown id passes null.
 */
internal fun photoLightboxAction(
    photo: PhotoDto,
    indexOfId: MutableState<Map<String, Int>>,
    lightboxIndex: MutableState<Int?>,
): () -> Unit = { setLightboxIndex(lightboxIndex, indexOfId.value[photo.id]) }
