package pics.waypoint.companion.ui.browse

import pics.waypoint.companion.ui.parseIsoSeconds

/** A "yyyy-MM-dd" date as whole days since 1970-01-01 (UTC), or null when it isn't one. */
fun epochDayOrNull(date: String): Long? =
    if (date.length != 10) null else parseIsoSeconds("${date}T00:00:00")?.let { Math.floorDiv(it, 86_400L) }
