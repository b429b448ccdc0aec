package pics.waypoint.companion.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each field holds one shared lambda. Those with a RowScope receiver fit Material3 button content
 * slots. The others have no receiver and suit slots such as a dialog's title and text.
 */
internal object ComposableSingletonsUpdateFlow {
    @JvmField
    val continueInstallingLabel: @Composable RowScope.() -> Unit = {
        Text("Continue installing")
    }

    @JvmField
    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    @JvmField
    val openSettingLabel: @Composable RowScope.() -> Unit = {
        Text("Open setting")
    }

    @JvmField
    val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    @JvmField
    val permissionTitle: @Composable () -> Unit = {
        Text("One-time permission")
    }

    @JvmField
    val permissionText: @Composable () -> Unit = {
        Text(
            "To update itself, Waypoint needs Android's \"install unknown apps\" " +
                "permission — a one-time toggle for this app only. You'll be taken to " +
                "the setting; flip it on, come back, and tap Update again.",
        )
    }
}
