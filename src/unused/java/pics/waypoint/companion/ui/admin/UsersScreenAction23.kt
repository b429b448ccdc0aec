/*
 * Holds a user, the admin actions, a coroutine scope and the screen's states, including a nullable
 * Int pageState, and renders them as composable content through userDetailsContent.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto

internal class UsersScreenAction23(val dto: AdminUserDto, val scope: CoroutineScope, val actions: AdminUserActions, val busyState: MutableState<Boolean>, val errorState: MutableState<String?>, val configState: MutableState<AdminConfigDto?>, val manageState: MutableState<AdminUserDto?>, val dialogState: MutableState<DialogState>, val searchState: MutableState<String>, val pageState: MutableState<Int?>) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int): Unit {
        // pageState, which only this wrapper carries, goes after searchState, and the composer and
        // changed value follow as received.
        return userDetailsContent(dto, scope, actions, busyState, errorState, configState, manageState, dialogState, searchState, pageState, composer, changed)
    }
}
