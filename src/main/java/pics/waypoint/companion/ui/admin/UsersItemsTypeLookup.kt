/*
 * Turns a per-item contentType function into a lookup by index into items.
 */
package pics.waypoint.companion.ui.admin

private class UsersItemsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
