package pics.waypoint.companion.ui.deeplink

/**
 * The deep links the app handles.
 */
enum class DeepLinkKind { INVITE, TRANSFER }
