package pics.waypoint.companion.ui.deeplink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsDeepLinkScreen {
    /**
     * Holding these as fixed vals keeps one lambda per label instead of a new one on each
     * recomposition.
     */
    internal val `lambda$-1831487076`: @Composable RowScope.() -> Unit = {
        Text(text = "Open the trip")
    }

    internal val `lambda$-144813734`: @Composable RowScope.() -> Unit = {
        Text(text = "Not now")
    }

    internal val `lambda$1623652988`: @Composable RowScope.() -> Unit = {
        Text(text = "Back to my trips")
    }
}
