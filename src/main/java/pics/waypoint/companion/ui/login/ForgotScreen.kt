/*
 * Lets a user ask for a password-reset email with a single field and one send button, then swaps
 * the form for a confirmation message. ForgotScreenLabels holds the fixed label lambdas passed
 * into the text field and button slots. ForgotScreen keeps its state in four Compose holders. It
 * hands the trimmed address to the caller's requestReset suspend function from a coroutine tied to
 * this composable, and both back buttons just call onBack.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.WaypointHttpException

/**
 * Lambdas extracted from [ForgotScreen].
 */
@Suppress("ktlint:standard:function-naming")
internal object ForgotScreenLabels {
    /**
     * Bold label for the filled button; the text-button variant below uses the muted
     * onSurfaceVariant color instead.
     */
    val backToSignInButtonLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Back to sign in", fontWeight = FontWeight.Bold) }

    /**
     * Receiver-less, because a text field's label slot takes a plain composable rather than
     * RowScope content.
     */
    val emailLabel: @Composable () -> Unit =
        { Text(text = "Email") }

    /**
     * Same words as the bold label, drawn muted so it reads as a secondary action.
     */
    val backToSignInTextButton: @Composable RowScope.() -> Unit =
        { Text(text = "Back to sign in", color = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/**
 * Password-reset request. Any answer from the server counts as sent, so the screen never tells
 * whether an account exists; only a request that got no answer shows an error.
 */
@Composable
fun ForgotScreen(requestReset: suspend (String) -> Unit, onBack: () -> Unit) {
    // The typed address and the sent flag use rememberSaveable, so they survive activity
    // recreation. Loading and error use plain remember and start fresh after it.
    val email = rememberSaveable { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val done = rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    AuthScaffold(title = "Reset your password") {
        // Once done is set, the whole form is replaced, and this screen offers no way back to it
        // except leaving through onBack.
        if (done.value) {
            // Shows the address trimmed, matching what was sent.
            Text(
                "If an account exists for ${email.value.trim()}, a link to set a new password is on its way. Check your inbox.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(18.dp))
            Button(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                colors = coralButtonColors(),
                content = ForgotScreenLabels.backToSignInButtonLabel,
            )
        } else {
            Text(
                "Enter your account's email and we'll send you a link to set a new password.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = ForgotScreenLabels.emailLabel,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = authFieldColors(),
            )
            // Cleared at the start of each send and set only when a request got no answer.
            error.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(18.dp))
            // Disabled while a request runs, or while the field is blank or holds only spaces, so
            // an empty address is never sent.
            Button(
                onClick = {
                    // One request at a time.
                    if (!loading.value) {
                        // Set before launching, so a second tap that lands before recomposition
                        // finds loading already true and is ignored.
                        loading.value = true
                        error.value = null
                        scope.launch {
                            // Whitespace around the address is dropped before sending, e.g. " a@b
                            // " goes out as "a@b". runCatching turns any thrown error into the
                            // failure branch below.
                            runCatching { requestReset(email.value.trim()) }
                                .onSuccess { done.value = true }
                                // An HTTP error is still an answer, so it counts as sent too.
                                .onFailure { t ->
                                    if (t is WaypointHttpException) done.value = true
                                    else error.value = "Couldn't reach the server. Check your connection."
                                }
                            // Runs after either branch, so the button comes back whether the
                            // request was answered or failed.
                            loading.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !loading.value && email.value.isNotBlank(),
                colors = coralButtonColors(),
            ) {
                // While loading, the label gives way to a white spinner 20dp high inside the 52dp
                // button, so the button keeps its size.
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Color.White)
                } else {
                    Text("Send reset link", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Stays enabled during a request, so the user can leave before the answer comes back.
            TextButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth(),
                content = ForgotScreenLabels.backToSignInTextButton,
            )
        }
    }
}
