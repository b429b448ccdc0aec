package pics.waypoint.companion.help

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.screenHost
import pics.waypoint.companion.ui.help.HelpScreen

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = screenHost(Backend(signedIn = false), rule)

    @Test fun showsTheGuideAndGoesBack() {
        var backs = 0
        rule.setContent { HelpScreen(onBack = { backs++ }) }
        rule.onNodeWithText("How to use Waypoint").assertExists()
        rule.onNodeWithText("Back").performScrollTo().performClick()
        assertEquals(1, backs)
    }
}
