package pics.waypoint.companion.ui.search

/** Fallback lookup that yields null for every item. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any?): Any? = null
}
