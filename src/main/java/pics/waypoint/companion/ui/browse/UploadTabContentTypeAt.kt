package pics.waypoint.companion.ui.browse

// Resolves the content type of the item at a grid index.
class UploadTabContentTypeAt(
    private val contentType: Function1<PickItem, Any>,
    private val items: List<PickItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must be within items; otherwise get throws.
        return contentType(items.get(index))
    }
}
