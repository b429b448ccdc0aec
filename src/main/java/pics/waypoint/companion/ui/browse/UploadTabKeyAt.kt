package pics.waypoint.companion.ui.browse

// Resolves the key of the item at a grid index.
class UploadTabKeyAt(
    private val key: Function1<PickItem, Any>,
    private val items: List<PickItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException if index is outside items.
        return key(items.get(index))
    }
}
