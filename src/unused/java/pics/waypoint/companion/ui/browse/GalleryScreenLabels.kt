/*
 * Holds one shared row-scoped composable lambda drawing the retry label, reassignable only inside
 * the object.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GalleryScreenLabels {
    internal var retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }
        private set
}
