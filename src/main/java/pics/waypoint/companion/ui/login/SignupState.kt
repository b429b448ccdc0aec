/*
 * Holds Compose-observable sign-up form state and turns it into either a validation message or a
 * request for the human-check sheet. submit shows the sheet only when blocker is null; otherwise
 * it stores that message in error. signupErrorText maps failures to user text by trying the body's
 * JSON error code first, then the HTTP status, then the exception message.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pics.waypoint.companion.data.net.WaypointHttpException

class SignupState {
    var email           by mutableStateOf("")
    var password        by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var passwordVisible by mutableStateOf(false)
    var displayName     by mutableStateOf("")
    var tosAccepted     by mutableStateOf(false)
    var error    by mutableStateOf<String?>(null)
    var loading  by mutableStateOf(false)
    var done     by mutableStateOf(false)
    /** True while the human-check sheet is up for this attempt. */
    var showChallenge by mutableStateOf(false)
    var signupsOpen   by mutableStateOf<Boolean?>(null)

    /** Inline field checks; an empty field never flags. */
    val passwordsMismatch get() = confirmPassword.isNotEmpty() && confirmPassword != password
    val passwordTooShort  get() = password.isNotEmpty() && password.length < 8

    /** First validation problem, or null when the form can be submitted. */
    val blocker get() = when {
        email.isBlank()              -> "Enter your email address."
        // Unlike passwordTooShort, an empty password blocks here too; the order of these checks
        // picks the single message shown, so a blank email wins.
        password.length < 8          -> "Password must be at least 8 characters."
        password != confirmPassword  -> "The two passwords don't match."
        !tosAccepted                 -> "Please agree to the Terms and Privacy Policy."
        else                         -> null
    }

    /** Open the human-check sheet. */
    fun submit() {
        // A submit while a request is loading is ignored, so the sheet cannot reopen mid-attempt.
        if (loading) return
        blocker?.let { error = it; return }
        error = null
        showChallenge = true
    }

    fun onChallengeCancelled() { showChallenge = false }

    fun signupErrorText(t: Throwable): String {
        if (t is WaypointHttpException) {
            // Reading errorBody may throw; any failure or null yields an empty string, which
            // matches no code and falls through to the status checks.
            val msg = runCatching { t.errorBody }.getOrNull().orEmpty()
            // Pulls the string value of the "error" key, so {"error": "email_taken"} gives
            // email_taken; unknown codes fall through.
            val code = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(msg)
                ?.groupValues?.get(1)
            when (code) {
                "signups_closed"  -> return "Sign-ups are currently invite-only."
                "weak_password"   -> return "Password must be at least 8 characters."
                "bad_email"       -> return "Please enter a valid email address."
                "email_taken"     -> return "That email already has an account. Try signing in."
                "captcha_failed"  -> return "The human check failed. Please try again."
                "tos_required"    -> return "Please agree to the Terms and Privacy Policy to continue."
                "rate_limited"    -> return "Too many attempts. Wait a few minutes."
            }
            // A 429 with no recognized body code still gets the rate-limit text.
            when (t.code) {
                429  -> return "Too many attempts. Wait a few minutes."
            }
            return "Couldn't sign up (HTTP ${t.code})."
        }
        return t.message ?: "Could not reach the server. Check the address."
    }
}
