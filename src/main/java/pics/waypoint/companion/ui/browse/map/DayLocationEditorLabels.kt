/*
 * Holds the fixed texts of the day-location edit dialog as composable slot lambdas. The Reset,
 * Save and Cancel labels are typed for a button's RowScope content.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DayLocationEditorLabels {
    internal val placeholder: @Composable () -> Unit = {
        Text(text = "e.g. Athens, Greece")
    }

    internal val title: @Composable () -> Unit = {
        Text(text = "Edit day location")
    }

    /**
     * Receivers typed RowScope, so these can be passed straight to a button's content slot.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reset")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val fieldLabel: @Composable () -> Unit = {
        Text(text = "Location")
    }
}
