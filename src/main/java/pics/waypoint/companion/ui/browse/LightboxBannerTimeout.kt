package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearBannerAfterDelay(
    banner: MutableState<LightboxSection?>,
) {
    if (banner.value != null) {
        // Waits 2200 ms; if cancelled first, the banner is not cleared.
        delay(2200)
        banner.value = null
    }
}
