/*
 * Captures one user and the screen's shared states as a (Composer, Int) function whose only work
 * is delegating to userRowContent.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.data.net.AdminConfigDto
import pics.waypoint.companion.data.net.AdminUserDto

internal class UsersScreenAction14(val scope: CoroutineScope, val actions: AdminUserActions, val dto: AdminUserDto, val busyState: MutableState<Boolean>, val errorState: MutableState<String?>, val configState: MutableState<AdminConfigDto?>, val manageState: MutableState<AdminUserDto?>, val dialogState: MutableState<DialogState>, val searchState: MutableState<String>) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int): Unit {
        // Arguments keep the constructor's order, with the composer and changed value appended
        // untouched, so adding a field means updating this call too.
        return userRowContent(scope, actions, dto, busyState, errorState, configState, manageState, dialogState, searchState, composer, changed)
    }
}
