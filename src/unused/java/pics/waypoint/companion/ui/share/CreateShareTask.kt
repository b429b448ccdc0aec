/*
 * Sends one create request built from the form state and writes the outcome back into those
 * holders. creating is set false on both the success and failure paths.
 */
package pics.waypoint.companion.ui.share

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.CreateShareResponse
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.VacationDto

internal class CreateShareTask(
    private val actions: ShareActions,
    private val vacation: VacationDto,
    private val requestMode: Boolean,
    private val label: MutableState<String>,
    private val shareScope: MutableState<String>,
    private val expiry: MutableState<String>,
    private val usePin: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val email: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val created: MutableState<CreateShareResponse?>,
    private val emailConfirm: MutableState<String>,
    private val loadingList: MutableState<Boolean>,
    private val shares: MutableState<List<ShareDto>>,
    private val listErr: MutableState<String?>,
    private val createErr: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // An exception from create is caught here and routed to onFailure instead of propagating
        // to the calling coroutine.
        runCatching {
            // pin is sent only when usePin is true, and email only when requestMode is false;
            // otherwise null is passed.
            actions.create(
                slug = vacation.slug,
                label = label.value,
                scope = shareScope.value,
                expiry = expiry.value,
                pin = pin.value.takeIf { usePin.value },
                email = email.value.takeIf { !requestMode }
            )
        }.onSuccess { result ->
            creating.value = false
            created.value = result
            // After a success the form fields are reset for the next share, while created keeps
            // the response.
            label.value = ""
            usePin.value = false
            pin.value = ""
            email.value = ""
            emailConfirm.value = ""
            reload(loadingList, actions, vacation, shares, listErr)
        }.onFailure { e ->
            creating.value = false
            // The failure is turned into display text and stored in createErr.
            createErr.value = shareErrorText(e)
        }
    }
}
