/*
 * Toggles signups, storing the returned config on success, or on failure recording an error
 * message and putting back the prior config the caller passed in.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.AdminConfigDto

/** Sets whether signups are open, restoring the previous config on failure. */
internal suspend fun setSignupsOpen(
  actions: AdminUserActions, open: Boolean,
  configState: MutableState<AdminConfigDto?>, prev: AdminConfigDto?,
  errorState: MutableState<String?>, busyState: MutableState<Boolean>,
) {
  runCatching { actions.setSignupsOpen(open) }
    .onSuccess { configState.value = it }
    .onFailure {
      errorState.value = adminErr(it)
      configState.value = prev
    }
  // Runs after either outcome, so a failure still ends the busy state.
  busyState.value = false
}
