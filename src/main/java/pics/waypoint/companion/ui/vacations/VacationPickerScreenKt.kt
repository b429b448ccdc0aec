package pics.waypoint.companion.ui.vacations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held as top-level values so each call site reuses one lambda instance; the RowScope receiver
 * lets it fill a button's content slot.
 */
internal val newTripButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("New trip")
}

internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Cancel")
}

/**
 * Same text as the button label but no RowScope receiver, so it fits a plain title slot.
 */
internal val newTripTitle: @Composable () -> Unit = @Composable {
    Text("New trip")
}

internal val tripNameLabel: @Composable () -> Unit = @Composable {
    Text("Trip name")
}
