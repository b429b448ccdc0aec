/*
 * Holds a click action, the coroutine scope, the admin actions and the screen's shared states, and
 * exposes them as a (Composer, Int) function that renders through userActionContent.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto

internal class UsersScreenAction13(val action: () -> Unit, val busyState: MutableState<Boolean>, val scope: CoroutineScope, val actions: AdminUserActions, val errorState: MutableState<String?>, val configState: MutableState<AdminConfigDto?>, val manageState: MutableState<AdminUserDto?>, val dialogState: MutableState<DialogState>, val searchState: MutableState<String>) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int): Unit {
        // Passes the stored values in constructor order, then adds the composer and changed value
        // exactly as received.
        return userActionContent(action, busyState, scope, actions, errorState, configState, manageState, dialogState, searchState, composer, changed)
    }
}
