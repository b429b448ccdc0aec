/*
 * Turns a per-item key function into an index-based one by looking up items[index] on each call.
 */
package pics.waypoint.companion.ui.browse

internal class ManageTabKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
