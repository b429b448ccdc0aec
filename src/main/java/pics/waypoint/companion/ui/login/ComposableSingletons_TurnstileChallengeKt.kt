package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Lambdas extracted from [TurnstileChallenge].
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons_TurnstileChallengeKt {
    /**
     * Both buttons take RowScope content, matching the row slot of Material buttons.
     */
    val lambda_tryAgainButton: @Composable RowScope.() -> Unit =
        { Text(text = "Try again") }

    val lambda_cancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }
}
