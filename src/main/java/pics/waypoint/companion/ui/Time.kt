package pics.waypoint.companion.ui

/**
 * Parse a UTC ISO 8601 timestamp into epoch seconds, or null if it is malformed.
 */
fun parseIsoSeconds(iso: String?): Long? {
    // Only the first 19 characters (YYYY-MM-DDTHH:MM:SS) are read; fractions and offsets are
    // ignored, so offsets are treated as UTC.
    if (iso == null || iso.length < 19) return null
    val y = iso.substring(0, 4).toIntOrNull() ?: return null
    val mo = iso.substring(5, 7).toIntOrNull() ?: return null
    val d = iso.substring(8, 10).toIntOrNull() ?: return null
    val h = iso.substring(11, 13).toIntOrNull() ?: return null
    val mi = iso.substring(14, 16).toIntOrNull() ?: return null
    val s = iso.substring(17, 19).toIntOrNull() ?: return null
    // Seconds up to 60 allow a leap second; day 31 is accepted for every month.
    if (mo !in 1..12 || d !in 1..31 || h !in 0..23 || mi !in 0..59 || s !in 0..60) return null
    // Days since epoch from a Gregorian calendar date.
    val y2 = if (mo <= 2) y - 1 else y
    val era = if (y2 >= 0) y2 / 400 else (y2 - 399) / 400
    val yoe = y2 - era * 400
    val doy = (153 * (mo + (if (mo > 2) -3 else 9)) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // 719468 moves the origin from 0000-03-01 to 1970-01-01; e.g. 1970-01-01 gives days 0.
    val days = era * 146097L + doe - 719468L
    return days * 86_400L + h * 3600L + mi * 60L + s
}

/** A Double rounded to one decimal place; a zero decimal is left out. */
fun fmtOneDecimal(v: Double): String {
    val x = kotlin.math.round(v * 10).toLong()
    val whole = x / 10
    // For -0.5, x is -5 and whole is 0, so the sign is added back by hand to yield "-0.5".
    val frac = (if (x < 0) -x else x) % 10
    return if (frac == 0L) "$whole" else "${if (x < 0 && whole == 0L) "-" else ""}$whole.$frac"
}
