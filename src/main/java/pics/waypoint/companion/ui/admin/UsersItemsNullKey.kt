/*
 * Serves as a key function that ignores its item and always yields null.
 */
package pics.waypoint.companion.ui.admin

private object UsersItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
