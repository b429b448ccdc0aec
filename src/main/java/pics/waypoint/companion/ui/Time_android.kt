/*
 * Supplies the current wall-clock time as epoch milliseconds from System.
 */
package pics.waypoint.companion.ui

fun epochMillisNow(): Long = System.currentTimeMillis()
