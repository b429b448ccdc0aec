/*
 * Turns a per-item key function into a key lookup by index into items.
 */
package pics.waypoint.companion.ui.admin

private class UsersItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
