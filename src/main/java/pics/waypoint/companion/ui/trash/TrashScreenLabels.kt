/*
 * Holds the recently deleted screen's fixed texts and back icon as composable lambdas, each
 * created once with the object, so every read returns the same instance.
 */
package pics.waypoint.companion.ui.trash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TrashScreenLabels {
    @JvmField
    val recentlyDeletedTitle: @Composable () -> Unit = {
        Text(text = "Recently deleted")
    }

    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * The RowScope receiver lets this pass straight into slots such as button content.
     */
    @JvmField
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    /**
     * The error color is read from the theme at composition, following the active color scheme.
     */
    @JvmField
    val deleteForeverConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete forever",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @JvmField
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    @JvmField
    val permanentlyDeleteTitle: @Composable () -> Unit = {
        Text(text = "Permanently delete?")
    }

    @JvmField
    val restoreLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Restore")
    }

    /**
     * Same text and color as deleteForeverConfirmLabel, but a separate instance.
     */
    @JvmField
    val deleteForeverItemLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete forever",
            color = MaterialTheme.colorScheme.error,
        )
    }
}
