/*
 * Captures a nullable Double together with a user, the admin actions and the shared screen states,
 * and exposes a (Composer, Int) function that forwards to userValueContent.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto

internal class UsersScreenAction25(val value: Double?, val scope: CoroutineScope, val actions: AdminUserActions, val dto: AdminUserDto, val busyState: MutableState<Boolean>, val errorState: MutableState<String?>, val configState: MutableState<AdminConfigDto?>, val manageState: MutableState<AdminUserDto?>, val dialogState: MutableState<DialogState>, val searchState: MutableState<String>) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int): Unit {
        // The Double goes first and is passed on unchecked, so it may be null, and the other
        // fields follow constructor order before the composer and changed value.
        return userValueContent(value, scope, actions, dto, busyState, errorState, configState, manageState, dialogState, searchState, composer, changed)
    }
}
