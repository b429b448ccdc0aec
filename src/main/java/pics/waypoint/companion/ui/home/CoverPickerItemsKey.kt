/*
 * Turns a per-item key function into an index-based one by reading items[index].
 */
package pics.waypoint.companion.ui.home

public class CoverPickerItemsKey(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = key(items[index])
}
