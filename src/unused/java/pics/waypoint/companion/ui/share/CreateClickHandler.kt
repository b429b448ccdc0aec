/*
 * Packs the share sheet's creation state into a no-argument function object, so a click can call
 * onCreateClick with all of it. The MutableState holders are kept by reference, so the handler
 * reads their values at click time, and any writes made downstream land in those same holders.
 */
package pics.waypoint.companion.ui.share

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.CreateShareResponse
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.VacationDto

// Forwards the captured sheet state to onCreateClick
class CreateClickHandler(
    private val requestMode: Boolean,
    private val scope: CoroutineScope,
    private val label: MutableState<String>,
    private val shareScope: MutableState<String>,
    private val expiry: MutableState<String>,
    private val usePin: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val email: MutableState<String>,
    private val actions: ShareActions,
    private val vacation: VacationDto,
    private val creating: MutableState<Boolean>,
    private val created: MutableState<CreateShareResponse?>,
    private val emailConfirm: MutableState<String>,
    private val loadingList: MutableState<Boolean>,
    private val shares: MutableState<List<ShareDto>>,
    private val listErr: MutableState<String?>,
    private val createErr: MutableState<String?>,
 ) : Function0<Unit> {
    /**
     * Arguments go out in exactly the constructor's order. Several share a type (label,
     * shareScope, expiry, pin and email are all MutableState<String>), so a swap would still
     * compile but feed the wrong field.
     */
    override fun invoke() = onCreateClick(
        requestMode,
        scope,
        label,
        shareScope,
        expiry,
        usePin,
        pin,
        email,
        actions,
        vacation,
        creating,
        created,
        emailConfirm,
        loadingList,
        shares,
        listErr,
        createErr,
    )
}
