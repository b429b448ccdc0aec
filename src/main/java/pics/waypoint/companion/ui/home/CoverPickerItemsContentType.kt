/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package pics.waypoint.companion.ui.home

public class CoverPickerItemsContentType(
  private val contentType: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  public override fun invoke(index: Int): Any = contentType(items[index])
}
