package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import pics.waypoint.companion.ui.theme.brandCoral

internal val backToSignInLabel: @Composable RowScope.() -> Unit = {
    Text("Back to sign in", fontWeight = FontWeight.Bold)
}

/**
 * Text-field label slots take a receiver-less composable, unlike the RowScope button contents.
 */
internal val nameLabel: @Composable () -> Unit = {
    Text("Name (optional)")
}

internal val emailLabel: @Composable () -> Unit = {
    Text("Email")
}

internal val passwordLabel: @Composable () -> Unit = {
    Text("Password (min 8 characters)")
}

internal val confirmPasswordLabel: @Composable () -> Unit = {
    Text("Confirm password")
}

/**
 * RowScope receiver means this must be passed where a RowScope content slot is expected, such as a
 * button's content; it cannot be used as a plain composable label.
 */
internal val termsLabel: @Composable RowScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography.bodySmall
    Text("Terms", color = brandCoral, style = bodySmall)
}

internal val privacyLabel: @Composable RowScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography.bodySmall
    Text("Privacy", color = brandCoral, style = bodySmall)
}

/**
 * Two Text calls sit side by side in the row, so the trailing space in the first string is what
 * separates the prompt from "Sign in".
 */
internal val signInPromptLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Already have an account? ",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
    Text("Sign in", color = brandCoral, fontWeight = FontWeight.Bold)
}
