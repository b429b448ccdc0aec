package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * When the pager enters a different section, remembers its index and shows
 * that section in the banner and the header.
 */
private fun updateLightboxSection(
    secIdx: Int,
    section: LightboxSection?,
    lastSec: MutableIntState,
    banner: MutableState<LightboxSection?>,
    shown: MutableState<LightboxSection?>,
) {
    // Comparing with the last seen index makes the banner reappear only on entering a new section,
    // not on every page turn inside one.
    if (secIdx != lastSec.intValue) {
        lastSec.intValue = secIdx
        // A null section still records the index, leaving banner and header unchanged.
        if (section != null) {
            banner.value = section
            shown.value = section
        }
    }
}
