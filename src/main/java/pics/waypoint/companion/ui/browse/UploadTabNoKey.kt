package pics.waypoint.companion.ui.browse

object UploadTabNoKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for any item, meaning no explicit key is supplied.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
