/*
 * Turns a per-item content-type function into an index-based one by looking up items[index] on
 * each call.
 */
package pics.waypoint.companion.ui.browse

internal class ManageTabContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
