/*
 * Bundles the gallery screen's state holders, coroutine scope, photo loader and slug into an
 * object that can stand in for a composable BoxScope lambda. On each composition, invoke passes
 * every held value unchanged to galleryContent. The MutableState fields are shared references, so
 * any writes made there reach every other holder of the same state.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.PhotosResponse

/**
 * Box content of the gallery screen; holds the scope and the screen state it
 * draws from and reloads into.
 */
public class GalleryContentBox(
    public val error: MutableState<String?>,
    public val loading: MutableState<Boolean>,
    public val lightboxIndex: MutableState<Int?>,
    public val scope: CoroutineScope,
    public val loadPhotos: suspend (String) -> PhotosResponse,
    public val slug: String,
    public val isAdmin: MutableState<Boolean>,
    public val sections: MutableState<List<PhotoSection>>,
    public val flat: MutableState<List<PhotoDto>>,
    public val indexOfId: MutableState<Map<String, Int>>,
) : @Composable BoxScope.() -> Unit {
    /**
     * The BoxScope receiver of the function type arrives here as an ordinary parameter and is
     * forwarded as galleryContent's last argument.
     */
    @Composable
    override fun invoke(boxScope: BoxScope): Unit =
        galleryContent(error, loading, lightboxIndex, scope, loadPhotos, slug, isAdmin, sections, flat, indexOfId, boxScope)
}
