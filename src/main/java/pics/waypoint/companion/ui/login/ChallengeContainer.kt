package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Android hosts the challenge in a [Dialog] that opts out of the platform
 * default width; back press and outside clicks are forwarded to [onDismiss].
 */
@Composable
fun ChallengeContainer(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The dialog no longer caps its width, so the surface sets it: 94% of the window, leaving
        // a small side margin instead of running edge to edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .padding(horizontal = 0.dp, vertical = 8.dp),
            shape = RoundedCornerShape(28.dp),
            tonalElevation = 6.dp,
        ) {
            // Content is drawn inside the surface, so it picks up the 28dp corner clip and tonal
            // elevation.
            content()
        }
    }
}
