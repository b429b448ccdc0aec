package pics.waypoint.companion.ui.login

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pics.waypoint.companion.di.AppContainer
import retrofit2.HttpException

/**
 * Sign-up state: account fields + the ToS gate. Submitting opens the captcha challenge;
 * its non-blank token is then sent along with the sign-up request.
 *
 * On success this class only flags `done`; the rest of the flow is handled elsewhere.
 */
class SignupViewModel(private val container: AppContainer) : ViewModel() {

    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    /** Eye toggle for the password fields — both share it. */
    var passwordVisible by mutableStateOf(false)
    var displayName by mutableStateOf("")
    /** Legal consent — Terms + Privacy agreement is required to create an account. */
    var tosAccepted by mutableStateOf(false)

    var loading by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
    /** Set after a successful sign-up. */
    var done by mutableStateOf(false)
    /** True while the captcha gate is open, waiting on the human-check token. */
    var showChallenge by mutableStateOf(false)

    /** Server base URL, loaded from settings. */
    var baseUrl: String by mutableStateOf("https://companion-server.example")
        private set

    /**
     * Whether registration is currently open on this server, fetched on load.
     * `null` = unknown (the probe failed / offline) → the form stays usable and a submit
     * surfaces the truth.
     */
    var signupsOpen: Boolean? by mutableStateOf(null)
        private set

    init {
        viewModelScope.launch {
            // Any settings read failure keeps the default URL, so the status probe still runs.
            baseUrl = runCatching { container.settingsStore.flow.first().baseUrl }
                .getOrDefault("https://companion-server.example")
            container.repository.signupStatus()
                .onSuccess { signupsOpen = it.signupsOpen }
                .onFailure {
                    signupsOpen = null // unknown — don't block; let submit decide
                    Log.w("SignupScreen", "signup-status check failed; letting the user try anyway", it)
                }
        }
    }

    /**
     * False while the confirm field is empty, so the form shows no mismatch before the user starts
     * typing there.
     */
    val passwordsMismatch: Boolean get() = confirmPassword.isNotEmpty() && confirmPassword != password
    val passwordTooShort: Boolean get() = password.isNotEmpty() && password.length < 8

    /** First failing check, as a human message, or null if it'd pass. */
    val blocker: String?
        get() = when {
            email.isBlank() -> "Enter your email address."
            // Checked on length alone, so an empty password is caught here even though
            // passwordTooShort stays false for it.
            password.length < 8 -> "Password must be at least 8 characters."
            // Unlike passwordsMismatch, this also fires when confirmPassword is empty, so an
            // unconfirmed password always blocks submit.
            password != confirmPassword -> "The two passwords don't match."
            !tosAccepted -> "Please agree to the Terms and Privacy Policy."
            else -> null
        }

    /** Validate locally, then open the captcha to mint the human-check token. */
    fun submit() {
        if (loading) return
        // Only the first failing check is shown; the captcha is never opened while any check
        // fails.
        blocker?.let { error = it; return }
        error = null
        showChallenge = true // the captcha gate runs; its token comes back below
    }

    /** User dismissed the captcha — back to the form. */
    fun onChallengeCancelled() { showChallenge = false }

    fun onChallengeToken(token: String) {
        showChallenge = false
        // Closing the challenge comes first so a repeated token callback still dismisses the gate,
        // while the loading check keeps a second request from being sent.
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            container.repository.signup(
                email = email.trim(),
                password = password,
                displayName = displayName.trim().ifBlank { null },
                tosAccepted = tosAccepted,
                captchaToken = token.ifBlank { null },
            ).onSuccess {
                // Loading is cleared on both paths so the form can be resubmitted after a failure.
                loading = false
                done = true
            }.onFailure {
                loading = false
                error = it.signupError()
            }
        }
    }

    private fun Throwable.signupError(): String {
        if (this is HttpException) {
            // The error body carries an `"error": "<code>"` field — map the common codes.
            val body = runCatching { this.response()?.errorBody()?.string() }.getOrNull().orEmpty()
            // Pulls the first "error" string value out of the raw body, e.g. {"error":
            // "email_taken"} gives email_taken; a missing, non-JSON or unreadable body leaves code
            // null and falls to the status-code branch.
            val code = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            return when (code) {
                "email_taken" -> "That email already has an account. Try signing in."
                "weak_password" -> "Password must be at least 8 characters."
                "tos_required" -> "Please agree to the Terms and Privacy Policy to continue."
                "bad_email" -> "Please enter a valid email address."
                "captcha_failed" -> "The human check failed. Please try again."
                "signups_closed" -> "Sign-ups are currently invite-only."
                "rate_limited" -> "Too many attempts. Wait a few minutes."
                else -> if (code() == 429) "Too many attempts. Wait a few minutes." else "Couldn't sign up (HTTP ${code()})."
            }
        }
        // Non-HTTP failures show the exception message when there is one.
        return message ?: "Could not reach the server. Check the address."
    }
}
