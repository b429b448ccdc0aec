/*
 * Starts MainActivity under Robolectric without a Backend rule and checks that the first screen
 * carries the login heading and the Sign in button.
 */
package pics.waypoint.companion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import waypoint.host.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Runs while the test object is built, before the rule launches the activity.
     */
    init { AndroidKeyStoreStandIn.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheLoginScreen() {
        rule.onNodeWithText("Sign in to your account").assertExists()
        rule.onNodeWithText("Sign in").assertExists()
    }
}
