/*
 * Supplies an item-key function that ignores its argument and always returns null.
 */
package pics.waypoint.companion.ui.home

@JvmField
public val CoverPickerItemsNullKey: Function1<Any?, Nothing?> = object
  : Function1<Any?, Nothing?> {
  public override fun invoke(item: Any?): Nothing? = null
}
