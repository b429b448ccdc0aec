/*
 * Creates an account from a form whose fields, flags and error live in SignupState. The human
 * check is shown whenever SignupState.showChallenge is true, and the token it returns triggers the
 * sign-up call with the trimmed fields. SignupActions carries the two server calls the screen
 * needs, and the top-level label lambdas fill the text-field and button slots. The screen probes
 * once whether sign-ups are open. That result and the done flag pick which of three views the
 * scaffold shows: the success message, the invite-only notice or the form.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.ui.theme.brandCoral

/**
 * RowScope receiver because it fills a Button's content slot; both the success and invite-only
 * views use it.
 */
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

/**
 * Same small coral style as termsLabel; it fills the Privacy link button in the consent row.
 */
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

/** The sign-up calls: whether the server takes sign-ups, and the sign-up itself (throws on failure). */
class SignupActions(
    val signupsOpen: suspend () -> Boolean,
    val signup: suspend (email: String, password: String, displayName: String, tosAccepted: Boolean, turnstileToken: String) -> Unit,
)

/**
 * Account creation: email, password twice, optional name and the Terms/Privacy consent; a valid
 * form opens the human check, whose token goes along with the sign-up. Closed sign-ups show as
 * invite-only instead of the form.
 */
@Composable
fun SignupScreen(currentBaseUrl: String, actions: SignupActions, onBack: () -> Unit) {
    /**
     * Held with plain remember, so the typed values last for this composition but are not saved
     * across activity recreation.
     */
    val state = remember { SignupState() }
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    /**
     * Trims spaces and trailing slashes so the links below get exactly one separator: " base/ "
     * becomes "base", giving "base/terms" rather than "base//terms". The challenge still receives
     * the untrimmed currentBaseUrl.
     */
    val site = currentBaseUrl.trim().trimEnd('/')

    /**
     * Keyed on Unit, the probe runs once when the screen enters composition, not on every
     * recomposition.
     */
    LaunchedEffect(Unit) {
        // A failed probe leaves it unknown (null): the form stays usable and a submit tells the truth.
        state.signupsOpen = runCatching { actions.signupsOpen() }.getOrNull()
    }

    /**
     * Passed as the challenge's onToken callback; it is the only place in this file where the
     * sign-up request starts.
     */
    fun onChallengeToken(token: String) {
        state.showChallenge = false
        // A repeated token callback still closes the check, but sends no second request.
        if (state.loading) return
        // Marked loading before the coroutine starts, so the guard above rejects a token that
        // arrives while the request is in flight.
        state.loading = true
        state.error = null
        scope.launch {
            runCatching {
                // Email and name are trimmed, but the password goes as typed, spaces included, and
                // the check's token is passed straight through.
                actions.signup(state.email.trim(), state.password, state.displayName.trim(), state.tosAccepted, token)
            }.onSuccess { state.done = true }
                .onFailure { state.error = state.signupErrorText(it) }
            // Cleared after success and failure alike. On failure the form stays up with the text
            // from signupErrorText; on success, done switches to the ready view.
            state.loading = false
        }
    }

    AuthScaffold(title = "Create your account") {
        // Order matters here. done is checked first, so a finished sign-up shows the ready message
        // even if the probe said closed. Only an explicit false shows invite-only, while null
        // (probe failed or not back yet) and true both show the form.
        when {
            state.done -> {
                Text(
                    "Your account is ready. Sign in with your email and password.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(18.dp))
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth(), colors = coralButtonColors(), content = backToSignInLabel)
            }
            state.signupsOpen == false -> {
                Text(
                    "Sign-ups are currently invite-only. Ask someone with a trip to invite you.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(18.dp))
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth(), colors = coralButtonColors(), content = backToSignInLabel)
            }
            else -> {
                // One transformation serves both password fields, so the single Show/Hide toggle
                // reveals or masks them together.
                val visual = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
                OutlinedTextField(
                    value = state.displayName,
                    onValueChange = { state.displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = nameLabel,
                    singleLine = true,
                    colors = authFieldColors(),
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = state.email,
                    onValueChange = { state.email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = emailLabel,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    colors = authFieldColors(),
                )
                Spacer(Modifier.height(12.dp))
                // isError reads SignupState's passwordTooShort to mark the field red; the label
                // states the 8-character minimum.
                OutlinedTextField(
                    value = state.password,
                    onValueChange = { state.password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = passwordLabel,
                    isError = state.passwordTooShort,
                    trailingIcon = {
                        TextButton(onClick = { state.passwordVisible = !state.passwordVisible }) {
                            Text(
                                if (state.passwordVisible) "Hide" else "Show",
                                color = brandCoral,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    },
                    visualTransformation = visual,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = authFieldColors(),
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = state.confirmPassword,
                    onValueChange = { state.confirmPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = confirmPasswordLabel,
                    isError = state.passwordsMismatch,
                    visualTransformation = visual,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    colors = authFieldColors(),
                )
                Spacer(Modifier.height(8.dp))
                // The Terms and Privacy buttons open pages under the trimmed site address, e.g.
                // "base/terms"; tapping them does not change the checkbox.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = state.tosAccepted,
                        onCheckedChange = { state.tosAccepted = it },
                        colors = CheckboxDefaults.colors(checkedColor = brandCoral),
                    )
                    Text("I agree to the", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { uriHandler.openUri("$site/terms") }, content = termsLabel)
                    Text("and", style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { uriHandler.openUri("$site/privacy") }, content = privacyLabel)
                }
                // Set to null when a request starts and filled from signupErrorText when one
                // fails.
                state.error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(18.dp))
                // The button does no field checks of its own; it calls state.submit() and is
                // disabled only while a request runs.
                Button(
                    onClick = { state.submit() },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !state.loading,
                    colors = coralButtonColors(),
                ) {
                    if (state.loading) {
                        CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Color.White)
                    } else {
                        Text("Create account", fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // Disabled during a request, so this button cannot leave the screen while the
                // sign-up is in flight.
                TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !state.loading, content = signInPromptLabel)
            }
        }
    }

    /**
     * Drawn after the scaffold, outside its column, and kept up only while showChallenge is true.
     * onChallengeToken clears that flag before anything else, so the check closes as soon as a
     * token arrives.
     */
    if (state.showChallenge) {
        TurnstileChallenge(baseUrl = currentBaseUrl, onToken = ::onChallengeToken, onCancel = state::onChallengeCancelled)
    }
}
