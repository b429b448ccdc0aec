/*
 * Forwards system back presses to onBack through AndroidX's Compose BackHandler.
 */
package pics.waypoint.companion.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
}
