package pics.waypoint.companion.ui.browse

// Default content type: every item reports null
internal val GALLERY_NO_CONTENT_TYPE: (Any?) -> Any? = { null }
