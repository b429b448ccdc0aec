package pics.waypoint.companion.ui.browse

/** Default per-item lambda of the grid; always returns null. */
public object GalleryNullItemKey : (Any) -> Any? {
    /**
     * The argument is ignored and null is always returned.
     */
    override fun invoke(item: Any): Any? = null
}
