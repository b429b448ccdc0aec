/*
 * Revokes one share of the vacation and then reloads the list. A failure is caught and reported as
 * a fixed message in listErr.
 */
package pics.waypoint.companion.ui.share

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.ShareDto
import pics.waypoint.companion.data.net.VacationDto

internal class RevokeShareTask(
    private val actions: ShareActions,
    private val vacation: VacationDto,
    private val share: ShareDto,
    private val loadingList: MutableState<Boolean>,
    private val shares: MutableState<List<ShareDto>>,
    private val listErr: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching {
            actions.revoke(vacation.slug, share.id)
        }.onSuccess {
            reload(loadingList, actions, vacation, shares, listErr)
        }.onFailure {
            listErr.value = "Couldn't revoke that link."
        }
    }
}
