package pics.waypoint.companion.ui.browse.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The backtick names are numeric keys, not descriptive ones; these suppressions stop the naming
 * rules from flagging them.
 */
@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsMapTabNative {
    /**
     * Each label is built once and shared, so callers reuse the same lambda instance.
     */
    internal val `lambda$1352998343`: @Composable () -> Unit = {
        Text(text = "e.g. Athens, Greece")
    }

    internal val `lambda$1884975927`: @Composable () -> Unit = {
        Text(text = "Edit day location")
    }

    /**
     * RowScope receivers let these labels sit directly inside button content slots.
     */
    internal val `lambda$1887720120`: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }

    internal val `lambda$328456478`: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    internal val `lambda$501518305`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$775802630`: @Composable () -> Unit = {
        Text(text = "Location")
    }
}
