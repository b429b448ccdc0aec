package pics.waypoint.companion.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One shared lambda instance per label, built once rather than on every composition.
 */
internal object MonitoringScreenLabels {
    /** Text labels for the monitoring screen's Refresh and Back buttons. */
    val refreshLabel: @Composable RowScope.() -> Unit = { Text("Refresh") }

    val backLabel: @Composable RowScope.() -> Unit = { Text("Back") }
}
