/*
 * Renders one admin user row by index, followed by a divider, and hands every row the same shared
 * manageState.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pics.waypoint.companion.data.net.AdminUserDto

private class UsersItemContent(
    private val items: List<AdminUserDto>,
    private val manageState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val u = items[i]
        // Keyed on u, so the action is rebuilt only when this row's user changes, not on every
        // recomposition.
        val action = remember(u) { UserManageAction(u, manageState) }
        UserRow(u, action)
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
