package pics.waypoint.companion.ui.trash

/** Default per-item value for the trash list: always null. */
object TrashItemNoKey : (Any?) -> Nothing? {
  /**
   * Ignores its argument, so any item, even null, maps to null.
   */
  override operator fun invoke(it: Any?): Nothing? = null
}
