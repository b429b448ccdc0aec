package pics.waypoint.companion.ui.browse

/** Maps a grid index to the key of the item at that index. */
public class GalleryItemKey(
    public val key: (Any?) -> Any,
    public val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items. The key comes from the item at that index, not from the index
     * itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
