/*
 * Binds one share and the list state into a one-argument function, so a toggle control can call
 * onShareToggled with only the new switch value.
 */
package pics.waypoint.companion.ui.share

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.VacationDto

// Forwards the captured share and list state to onShareToggled
class ShareToggleHandler(
    private val scope: CoroutineScope,
    private val actions: ShareActions,
    private val vacation: VacationDto,
    private val share: ShareDto,
    private val loadingList: MutableState<Boolean>,
    private val shares: MutableState<List<ShareDto>>,
    private val listErr: MutableState<String?>,
 ) : Function1<Boolean, Unit> {
    /**
     * activate is the only per-call input and is passed last, after the captured values.
     */
    override fun invoke(
        activate: Boolean
    ) = onShareToggled(
        scope,
        actions,
        vacation,
        share,
        loadingList,
        shares,
        listErr,
        activate,
    )
}
