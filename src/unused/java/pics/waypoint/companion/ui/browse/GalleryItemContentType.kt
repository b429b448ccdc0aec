package pics.waypoint.companion.ui.browse

/** Maps a grid index to the content type of the item at that index. */
public class GalleryItemContentType(
    public val contentType: (Any?) -> Any?,
    public val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The content type depends only on the item found at this index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
