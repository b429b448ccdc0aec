package pics.waypoint.companion.ui.settings

import kotlinx.coroutines.flow.first
import pics.waypoint.companion.di.AppContainer

/**
 * Clears the pause cause for the given reason, then re-applies the upload
 * worker constraints from the current settings.
 */
suspend fun resumeAfterReason(
    reason: String?,
    container: AppContainer,
) {
    // Any reason other than "wifi" or "watcher", including null, clears charging-only.
    when (reason) {
        "wifi" -> container.settingsStore.setWifiOnly(false)
        "watcher" -> {
            // Zero is written to the watcher pause time before vacation mode resumes.
            container.settingsStore.setWatcherPausedAt(0L)
            // A failure to resume vacation mode is ignored.
            runCatching { container.vacationMode.resume() }
        }
        else -> container.settingsStore.setChargingOnly(false)
    }
    // The settings are read after the change above, so the constraints reflect the cleared pause
    // cause.
    container.uploadScheduler.reapplyConstraints(
        container.settingsStore.flow.first(),
    )
}
