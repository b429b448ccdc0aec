package pics.waypoint.companion.ui.home

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import pics.waypoint.companion.data.net.SavedShareDto

/**
 * Renders the saved share at the given index as a SavedShareCard; opening uses context when in-app
 * browsing is not possible.
 */
class SavedShareItem(
    private val items: List<SavedShareDto>,
    private val onBrowse: (String) -> Unit,
    private val context: Context,
    private val removeShared: MutableState<SavedShareDto?>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        SavedShareCard(
            share = s,
            onOpen = OpenSharedAction(s, onBrowse, scope, context),
            onRemove = RemoveSharedAction(s, removeShared),
        )
    }
}
