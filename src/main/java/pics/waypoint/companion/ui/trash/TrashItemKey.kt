package pics.waypoint.companion.ui.trash

/** Maps a list index to the key of the item at that index. */
class TrashItemKey<T>(
  private val key: (T) -> Any,
  private val items: kotlin.collections.List<T>,
) : (Int) -> Any {
  /**
   * index must be within items' bounds, or items[index] throws.
   */
  override operator fun invoke(index: Int): Any = key(items[index])
}
