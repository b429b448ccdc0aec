/*
 * Tests SignupState directly, without any screen: which message blocks sign-up at each step and
 * how failures turn into user text. The form is filled one field at a time and the blocker is
 * recorded after each step. The resulting list shows one fixed check order (email, password
 * length, match, terms) that ends in null once nothing blocks. One failure comes from the stub
 * server and one is built by hand, and both go through signupErrorText.
 */
package pics.waypoint.companion.ui.login

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.data.net.WaypointHttpException

/** The sign-up form's rules: which problem blocks first, and what a failed sign-up reads as. */
@RunWith(RobolectricTestRunner::class)
class SignupRulesTest {
    /**
     * The rule is applied to the backend field itself, which provides the server that refuses the
     * sign-up below.
     */
    @get:Rule val backend = Backend(signedIn = false)

    @Test fun theFirstFailingCheckBlocksInOrder() {
        val form = SignupState()
        val seen = mutableListOf(form.blocker)
        form.email = "a@example.com"; seen += form.blocker
        form.password = "password-1"; seen += form.blocker
        form.confirmPassword = "password-1"; seen += form.blocker
        form.tosAccepted = true; seen += form.blocker
        assertEquals(
            listOf(
                "Enter your email address.", "Password must be at least 8 characters.",
                "The two passwords don't match.", "Please agree to the Terms and Privacy Policy.", null,
            ),
            seen,
        )
        // Once the blocker is null, submitting brings up the human check.
        form.submit()
        assertTrue(form.showChallenge)
    }

    @Test fun aFailedSignUpReadsAsItsCause() {
        val form = SignupState()
        val refused = runBlocking {
            // The bad token makes the server refuse, so signupErrorText gets a real failure from
            // the repository. The 429 case is built by hand.
            backend.container.repository.signup("b@example.com", "password-1", "", true, "not-a-token")
        }.exceptionOrNull()!!
        assertEquals("The human check failed. Please try again.", form.signupErrorText(refused))
        assertEquals("Too many attempts. Wait a few minutes.", form.signupErrorText(WaypointHttpException(429, null, "HTTP 429")))
    }
}
