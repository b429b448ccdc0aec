/*
 * Key function that ignores its item and always returns null.
 */
package pics.waypoint.companion.ui.admin

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
