/*
 * Callback that, when invoked, records the given trip as the one awaiting purge confirmation.
 */
package pics.waypoint.companion.ui.trash

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.TrashedTripDto

private class ConfirmPurgeAction(
  private val trip: TrashedTripDto,
  private val confirmPurge: MutableState<TrashedTripDto?>,
) : () -> Unit {
  override fun invoke() {
    setConfirmPurge(confirmPurge = confirmPurge, value = trip)
  }
}
