package pics.waypoint.companion.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope

import pics.waypoint.companion.data.net.SavedShareDto

internal class OpenSharedAction(
    private val s: SavedShareDto,
    private val onBrowse: (String) -> Unit,
    private val scope: LazyItemScope,
    private val context: Context,
) : () -> Unit {
    /**
     * Shares with a PIN or no usable slug cannot be browsed in-app and are handed to any app that
     * handles the openUrl.
     */
    override fun invoke() {
        val slug = s.slug
        // Browse in-app when possible; PIN-protected or slug-less shares go to an external viewer.
        if (!s.pinProtected && !slug.isNullOrBlank()) {
            onBrowse(slug)
        } else {
            // A failing startActivity, such as when no app handles the URL, is swallowed so the
            // tap does nothing instead of crashing.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.openUrl)))
            }
        }
    }
}
