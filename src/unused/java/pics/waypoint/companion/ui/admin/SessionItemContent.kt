/*
 * Renders one online-session row for a list index, followed by a divider.
 */
package pics.waypoint.companion.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.OnlineSessionDto

private class SessionItemContent(
    private val items: List<OnlineSessionDto>,
    private val serverNowDelegate: MutableState<Long>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val session = items[index]
        // Reading serverNow from the shared MutableState during composition means a change to it
        // recomposes each row against the same clock value.
        SessionRow(session = session, serverNow = serverNowDelegate.value)
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
