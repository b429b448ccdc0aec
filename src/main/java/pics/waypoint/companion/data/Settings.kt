/*
 * Holds the app's preferences as one immutable value, and the constructor defaults serve as the
 * starting values when none are supplied.
 */
package pics.waypoint.companion.data

/**
 * Because this is a data class, an update goes through copy(), and equality compares every field.
 */
data class Settings(
    val baseUrl: String = DEFAULT_BASE_URL,
    val vacationModeOn: Boolean = false,
    val selectedSlug: String? = null,
    val selectedName: String? = null,
    val wifiOnly: Boolean = true,
    val chargingOnly: Boolean = false,
    val uploadQuality: String = "recommended",
    val watcherPausedAtSec: Long = 0,
    val modeStartedAtSec: Long = 0,
    val modeEndAtSec: Long = 0,
    val themeMode: String = THEME_SYSTEM,
    val presenceEnabled: Boolean = false,
    val presenceAsked: Boolean = false,
    val captionLimitNotifiedPeriod: String? = null,
    val dismissedUpdateCode: Long = 0,
) {
    companion object {
        const val PROD_BASE_URL = "https://service.example"

        const val STAGING_BASE_URL = "https://staging.service.example"

        /**
         * The theme strings are the values themeMode holds, with system as the default.
         */
        const val THEME_SYSTEM = "system"

        const val THEME_DARK = "dark"

        const val THEME_LIGHT = "light"
        /**
         * This is the same string as PROD_BASE_URL, so a default Settings targets production
         * rather than staging.
         */
        const val DEFAULT_BASE_URL = "https://service.example"
    }
}
