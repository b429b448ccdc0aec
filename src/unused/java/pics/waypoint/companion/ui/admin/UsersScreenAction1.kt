/*
 * Wraps a click on one user as a no-argument function object that holds the admin actions, that
 * user, a coroutine scope and the screen's shared states.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto

internal class UsersScreenAction1(val actions: AdminUserActions, val dto: AdminUserDto, val scope: CoroutineScope, val busyState: MutableState<Boolean>, val errorState: MutableState<String?>, val configState: MutableState<AdminConfigDto?>, val manageState: MutableState<AdminUserDto?>, val dialogState: MutableState<DialogState>, val searchState: MutableState<String>) : () -> Unit {
    override fun invoke(): Unit {
        // Forwards all nine captured values to userActionClick in constructor order and returns
        // its Unit result.
        return userActionClick(actions, dto, scope, busyState, errorState, configState, manageState, dialogState, searchState)
    }
}
