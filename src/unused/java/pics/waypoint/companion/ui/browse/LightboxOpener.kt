package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto

/** Opens the lightbox at the position of [photo] in the flat photo list (-1 if absent). */
public class LightboxOpener(
    public val flat: MutableState<List<PhotoDto>>,
    public val photo: PhotoDto,
    public val lightboxIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // Matches by id rather than by equality. A photo missing from the list gives -1, which is
        // still stored as the index.
        lightboxIndex.value = flat.value.indexOfFirst { it.id == photo.id }
    }
}
