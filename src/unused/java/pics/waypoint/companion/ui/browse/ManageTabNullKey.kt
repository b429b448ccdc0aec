/*
 * Key function that returns null for every item it receives.
 */
package pics.waypoint.companion.ui.browse

internal object ManageTabNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
