/*
 * Opens the guide from MainActivity's Settings and leaves it with Back, against the app started
 * under a Backend rule.
 */
package pics.waypoint.companion.help

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity

/** The guide, opened from Settings and left with its Back button. */
@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The Backend rule wraps the activity rule, so MainActivity starts against it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(Backend()).around(rule)

    @Test fun opensFromSettingsAndGoesBack() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // The entry may be below the fold, so it is scrolled to before the click.
        rule.onNodeWithText("How to use Waypoint", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Quick start").assertExists()
        rule.onNodeWithText("Back").performScrollTo().performClick()
        // Seeing Recently deleted again shows that Settings is back on screen.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Recently deleted").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Quick start").assertDoesNotExist()
    }
}
