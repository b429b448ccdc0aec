/*
 * Runs for as long as its produceState coroutine lives, re-reading settings, network and battery
 * every five seconds and publishing a short label naming what blocks work, or null when nothing
 * does.
 */
package pics.waypoint.companion.ui.settings

import android.content.Context
import android.net.ConnectivityManager
import android.os.BatteryManager
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import pics.waypoint.companion.data.Settings

internal suspend fun ProduceStateScope<String?>.blockedBy(
    context: Context,
    needed: Int,
    settings: State<Settings>,
) {
    while (true) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        value = when {
            // Vacation mode with a paused watcher takes precedence over
            // the other causes.
            settings.value.vacationModeOn &&
                settings.value.watcherPausedAtSec > 0L -> "watcher"
            // Comes after the watcher case, so a non-positive needed count clears the label only
            // when the watcher is not paused in vacation mode.
            needed <= 0 -> null
            settings.value.wifiOnly && cm.isActiveNetworkMetered -> "wifi"
            settings.value.chargingOnly && !bm.isCharging -> "charging"
            else -> null
        }
        // Suspends between polls; cancelling the producing coroutine here is the only way the loop
        // ends.
        delay(5_000)
    }
}
