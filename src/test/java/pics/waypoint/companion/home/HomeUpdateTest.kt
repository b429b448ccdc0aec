package pics.waypoint.companion.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.BuildConfig
import pics.waypoint.companion.MainActivity

/** The update notice on Home, from the server's app-version answer at start. */
@RunWith(RobolectricTestRunner::class)
class HomeUpdateTest {
    private val latest = BuildConfig.VERSION_CODE + 1
    private val backend = Backend(latestVersionCode = latest)
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test fun offersTheUpdateUntilThatVersionIsDismissed() {
        rule.waitForText("A new version is available")
        rule.onNodeWithText("Update to $latest", substring = true).assertExists()
        rule.onNodeWithText("Not now").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("A new version is available")).fetchSemanticsNodes().isEmpty() }
        assertEquals(latest.toLong(), blocking { backend.container.settingsStore.flow.first().dismissedUpdateCode })
        // A restart checks the version again; the dismissed one is not offered again.
        rule.activityRule.scenario.recreate()
        rule.waitForText("No trips yet. Tap + to create your first one.")
        rule.onNodeWithText("A new version is available").assertDoesNotExist()
    }
}
