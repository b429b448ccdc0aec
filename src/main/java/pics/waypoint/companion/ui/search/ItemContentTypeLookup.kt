package pics.waypoint.companion.ui.search

/** Maps an index to the content type of the item at that index. */
private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?, private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * A null result is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
