/*
 * Supplies one lazy grid cell: it looks up the item by index, draws it as a PhotoTile and makes a
 * click open the lightbox.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pics.waypoint.companion.data.net.PhotoDto

/** Grid cell content: one photo tile that opens the lightbox when clicked. */
public class GalleryItemContent(
    public val items: List<Any?>,
    public val isAdmin: MutableState<Boolean>,
    public val flat: MutableState<List<PhotoDto>>,
    public val lightboxIndex: MutableState<Int?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int): Unit {
        // Every item reached through this cell must be a PhotoDto, or the cast throws
        // ClassCastException.
        val photo = items[index] as PhotoDto
        // remember(photo) keeps one LightboxOpener per photo across recompositions; it reads
        // flat.value only on click, so with ids [a, b, c] clicking b sets lightboxIndex to 1, and
        // a photo missing from flat gives -1.
        PhotoTile(
            photo,
            isAdmin = isAdmin.value,
            onClick = remember(photo) { LightboxOpener(flat, photo, lightboxIndex) },
        )
    }
}
