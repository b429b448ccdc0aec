package pics.waypoint.companion.ui.browse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Each property holds one shared composable lambda, so every screen that uses it gets the same
 * instance instead of a new one on each recomposition.
 */
internal object `ComposableSingletons$BrowseScreenKt` {
    /**
     * Lambda №1: backIcon.
     */
    internal var `lambda$-2077783323`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }
        /**
         * The setter is private, so only this object can replace the icon; callers can only read
         * it.
         */
        private set

    /**
     * Lambda №2: retryIcon.
     */
    internal var `lambda$-456559744`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Retry",
            tint = MaterialTheme.colorScheme.onBackground,
        )
    }
        private set
}
