package pics.waypoint.companion.ui.trash

/** Maps a list index to the content type of the item at that index. */
class TrashItemContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: kotlin.collections.List<T>,
) : (Int) -> Any? {
  /**
   * index must be within items' bounds; a null content type is allowed.
   */
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
