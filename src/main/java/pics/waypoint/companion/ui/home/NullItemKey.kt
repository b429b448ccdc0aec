package pics.waypoint.companion.ui.home

/**
 * Returns null for every item, so callers relying on it get no stable key.
 */
object NullItemKey : ((Any) -> Any?) {
    override fun invoke(p1: Any) = null
}
