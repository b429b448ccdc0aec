package pics.waypoint.companion.ui

import android.net.Uri

/** Navigation route names. */
object Routes {
    const val DEEPLINK = "deeplink"
    const val LOGIN = "login"
    const val SIGNUP = "signup"
    const val FORGOT = "forgot"
    const val HOME = "home"
    const val BROWSE = "browse"
    const val SEARCH = "search"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
    const val MONITORING = "monitoring"
    const val VACATIONS = "vacations"
    const val USERS = "users"
    const val TRASH = "trash"
    const val HELP = "help"

    /** Deep-link route for [kind] carrying the URI-encoded [token]. */
    fun deepLink(kind: String, token: String): String =
        "$DEEPLINK/$kind/${Uri.encode(token)}"

    /** Browse route for [slug]. */
    fun browse(slug: String): String = "$BROWSE/$slug"

    /** Browse route for [slug] with [photoId] selected. */
    fun browsePhoto(slug: String, photoId: String): String = "$BROWSE/$slug?photo=$photoId"
}
