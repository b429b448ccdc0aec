package pics.waypoint.companion.ui

import android.content.Context

/** Holds a Context for components that need one. */
internal object AppContextHolder {
    /**
     * Volatile so a Context set on one thread is visible on others; it stays null until something
     * assigns it.
     */
    @Volatile var context: Context? = null
}
