package pics.waypoint.companion.ui.search

/** Maps an index to the key of the item at that index. */
private class ItemKeyLookup(
    private val key: (Any) -> Any, private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = items[index].let(key)
}
