package pics.waypoint.companion.ui

actual fun epochMillisNow(): Long = System.currentTimeMillis()
