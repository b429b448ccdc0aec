package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Lambdas extracted from [ForgotScreen].
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons_ForgotScreenKt {
    /**
     * Bold label for the filled button; the text-button variant below uses the muted
     * onSurfaceVariant color instead.
     */
    val lambda_backToSignInButtonLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Back to sign in", fontWeight = FontWeight.Bold) }

    val lambda_emailLabel: @Composable () -> Unit =
        { Text(text = "Email") }

    /**
     * Same words as the bold label, drawn muted so it reads as a secondary action.
     */
    val lambda_backToSignInTextButton: @Composable RowScope.() -> Unit =
        { Text(text = "Back to sign in", color = MaterialTheme.colorScheme.onSurfaceVariant) }
}
