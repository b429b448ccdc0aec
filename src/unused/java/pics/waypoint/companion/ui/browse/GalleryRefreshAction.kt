/*
 * Packs the scope, refreshing flag, loader, slug and shared screen state into a no-argument
 * callback for places that expect a plain () -> Unit. Invoking it passes all of these values
 * unchanged to refreshGallery.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.PhotosResponse

/**
 * Refresh action for the gallery screen; holds the scope and the screen state
 * that a reload needs.
 */
public class GalleryRefreshAction(
    public val scope: CoroutineScope,
    public val refreshing: MutableState<Boolean>,
    public val loadPhotos: suspend (String) -> PhotosResponse,
    public val slug: String,
    public val isAdmin: MutableState<Boolean>,
    public val sections: MutableState<List<PhotoSection>>,
    public val flat: MutableState<List<PhotoDto>>,
    public val indexOfId: MutableState<Map<String, Int>>,
    public val error: MutableState<String?>,
) : () -> Unit {
    /**
     * The MutableState values go over as references, so refreshGallery writes into the same state
     * the screen reads.
     */
    override fun invoke(): Unit =
        refreshGallery(scope, refreshing, loadPhotos, slug, isAdmin, sections, flat, indexOfId, error)
}
