/*
 * Turns a list index into that item's key using key.
 */
package pics.waypoint.companion.ui.admin

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
