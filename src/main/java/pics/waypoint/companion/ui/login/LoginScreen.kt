/*
 * Shows a Compose sign-in form and runs the caller's suspend signIn lambda on a scope tied to the
 * composition, calling onLoggedIn on success or showing text from humanLoginError on failure. The
 * base URL, email and site-field flag are kept with rememberSaveable, so they survive recreation,
 * while the password, loading flag, error and tap count use plain remember and start over. The
 * site address field appears once the base URL, after trimming whitespace and a trailing slash,
 * differs from production, or after five title taps. humanLoginError turns status codes 401, 403
 * and 429 into fixed messages and otherwise uses the exception's own message.
 */
package pics.waypoint.companion.ui.login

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.ui.theme.brandCoral

/** Fixed production origin. */
const val PROD_SITE_URL = Settings.PROD_BASE_URL

/**
 * Sign-in screen. The site field is hidden unless the base URL differs from
 * [PROD_SITE_URL] or the title has been tapped five times.
 */
@Composable
fun LoginScreen(
    initialBaseUrl: String,
    signIn: suspend (String, String, String) -> Unit,
    onLoggedIn: () -> Unit,
    onSignUp: () -> Unit = {},
    onForgotPassword: () -> Unit = {},
    onBaseUrlChanged: (String) -> Unit = {},
) {
    val baseUrl = rememberSaveable { mutableStateOf(initialBaseUrl) }
    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showPassword = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The tap count resets on recreation, but showSiteField is saved, so once revealed the field
    // stays visible.
    val titleTaps = remember { mutableStateOf(0) }
    val showSiteField = rememberSaveable { mutableStateOf(false) }
    // Runs again on every base URL change and can only set the flag, never clear it. A value that
    // matches production apart from a trailing "/" or surrounding spaces keeps the field hidden.
    LaunchedEffect(baseUrl.value) {
        if (baseUrl.value.trim().trimEnd('/') != PROD_SITE_URL) showSiteField.value = true
    }

    AuthScaffold(
        title = "Sign in to your account",
        // Five taps on the title reveal the site field.
        onTitleTap = {
            titleTaps.value += 1
            if (titleTaps.value >= 5) showSiteField.value = true
        },
    ) {
        // Each keystroke updates local state and reports the raw, untrimmed text to
        // onBaseUrlChanged.
        if (showSiteField.value) {
            OutlinedTextField(
                value = baseUrl.value,
                onValueChange = {
                    baseUrl.value = it
                    onBaseUrlChanged(it)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Site address") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true,
                colors = authFieldColors(),
            )
            Spacer(Modifier.height(12.dp))
        }
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            colors = authFieldColors(),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            trailingIcon = {
                TextButton(onClick = { showPassword.value = !showPassword.value }) {
                    Text(
                        text = if (showPassword.value) "Hide" else "Show",
                        color = brandCoral,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
            visualTransformation = if (showPassword.value) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = authFieldColors(),
        )
        // Shown only when an attempt has failed. The message is cleared again when the next
        // attempt starts.
        error.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(18.dp))
        // isNotBlank treats a whitespace-only email or password as empty, so the button stays
        // disabled until both hold real characters and no request is running.
        val enabled = !loading.value && email.value.isNotBlank() && password.value.isNotBlank()
        Button(
            onClick = {
                if (!loading.value) {
                    loading.value = true
                    error.value = null
                    scope.launch {
                        // The base URL and email are trimmed, but the password is sent exactly as
                        // typed. Any exception thrown by signIn is caught here and turned into
                        // on-screen text instead of escaping the coroutine.
                        runCatching { signIn(baseUrl.value.trim(), email.value.trim(), password.value) }
                            .onSuccess { onLoggedIn() }
                            .onFailure { error.value = humanLoginError(it) }
                        // Runs after either outcome, and on success only after onLoggedIn has
                        // returned.
                        loading.value = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = enabled,
            colors = coralButtonColors(),
        ) {
            // While a request runs, the spinner takes the place of the label inside the same 52dp
            // button.
            if (loading.value) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Color.White)
            } else {
                Text("Sign in", fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Both links are disabled while a sign-in is in progress.
        TextButton(onClick = onForgotPassword, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) {
            Text("Forgot password?", style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onSignUp, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) {
            Text("Don't have an account? Create one")
        }
    }
}

/**
 * The first matching branch wins. For example, a WaypointHttpException with code 429 gives the
 * wait message, one with code 500 falls through to its own message, and any throwable whose
 * message is null gets the fixed network text.
 */
fun humanLoginError(t: Throwable): String = when {
    t is WaypointHttpException && t.code == 401 -> "Wrong email or password."
    t is WaypointHttpException && t.code == 403 ->
        "This account still has a temporary password. Sign in on the website first to set a new one."
    t is WaypointHttpException && t.code == 429 -> "Too many attempts. Wait a few minutes."
    else -> t.message ?: "Could not reach the server. Check the address."
}
