/*
 * Shows a "human check" dialog that loads the Turnstile page from the given base URL in a web view
 * and passes any token it yields to onToken. A failure from the web view sets a flag that switches
 * the message to an error and shows a retry button. Retry clears the flag and increments an
 * attempt counter handed to the web view. Cancel and dismissing the container both call onCancel.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Turnstile challenge shown inside a [ChallengeContainer]. After a failure a
 * retry button remounts the whole widget by bumping [attempt].
 */
@Composable
fun TurnstileChallenge(
    baseUrl: String,
    onToken: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // Drives the message text, its colour and whether the retry button appears; remembered so it
    // survives recomposition.
    val failed = remember { mutableStateOf(false) }
    // Starts at 0 and only ever grows, one step per retry click.
    val attempt = remember { mutableStateOf(0) }
    // Surrounding spaces and every trailing slash are removed, so " base// " becomes "base" and
    // the URL below has a single slash before "turnstile".
    val base = baseUrl.trim().trimEnd('/')

    ChallengeContainer(onDismiss = onCancel) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 20.dp)) {
            Text("Quick human check", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (failed.value)
                    "Couldn't load the check. Make sure you're online and try again."
                else "This keeps automated sign-ups out. It usually passes on its own.",
                color = if (failed.value) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            // Fixed-height frame; the widget lays itself out inside it.
            Box(Modifier.fillMaxWidth().height(112.dp)) {
                TurnstileWebView(
                    url = "$base/turnstile",
                    onToken = onToken,
                    onFailure = { failed.value = true },
                    attempt = attempt.value,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Clearing failed before bumping attempt restores the normal message and hides
                // this button for the new attempt.
                if (failed.value) TextButton(onClick = {
                    failed.value = false
                    attempt.value += 1
                }) {
                    RetryLabel()
                }
                // Shown in both states, so the user can always leave.
                TextButton(onClick = onCancel) { CancelLabel() }
            }
        }
    }
}

/**
 * Lambdas extracted from [TurnstileChallenge].
 */
@Suppress("ktlint:standard:function-naming")
internal object TurnstileChallengeLabels {
    /**
     * The RowScope receiver lets these lambdas serve directly as TextButton content.
     */
    val tryAgainButton: @Composable RowScope.() -> Unit =
        { Text(text = "Try again") }

    val cancelButton: @Composable RowScope.() -> Unit =
        { Text(text = "Cancel") }
}

/**
 * Each wrapper invokes the stored lambda with the enclosing row scope as its receiver.
 */
@Composable
private fun RowScope.RetryLabel() = TurnstileChallengeLabels.tryAgainButton(this)

@Composable
private fun RowScope.CancelLabel() = TurnstileChallengeLabels.cancelButton(this)
