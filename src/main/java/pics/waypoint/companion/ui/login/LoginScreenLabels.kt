/*
 * Holds the login screen's fixed text slots as composable lambda values, each created once in this
 * object so callers reuse the same instance.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import pics.waypoint.companion.ui.theme.brandCoral

/**
 * Lambdas extracted from [LoginScreen].
 */
@Suppress("ktlint:standard:function-naming")
internal object LoginScreenLabels {
    val siteAddressLabel: @Composable () -> Unit =
        { Text(text = "Site address (dev)") }

    val emailLabel: @Composable () -> Unit =
        { Text(text = "Email") }

    val passwordLabel: @Composable () -> Unit =
        { Text(text = "Password") }

    /**
     * The RowScope receiver lets this be passed straight as a Material button's content slot.
     */
    val forgotPasswordTextButton: @Composable RowScope.() -> Unit =
        { Text(text = "Forgot password?", color = MaterialTheme.colorScheme.onSurfaceVariant) }

    /**
     * Two texts sit side by side in the button's row: a muted prompt, then a bold brandCoral call
     * to action.
     */
    val createAccountTextButton: @Composable RowScope.() -> Unit =
        {
        Text(text = "New here? ", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text = "Create an account",
            color = brandCoral,
            fontWeight = FontWeight.Bold,
        ) }
}
