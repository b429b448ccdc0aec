package pics.waypoint.companion.vacation

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.ui.vacations.VacationPickerScreen

/** MainActivity -> Settings -> "Upload to: Choose": the vacations route, the trip that Vacation Mode uploads to. */
@RunWith(RobolectricTestRunner::class)
class VacationPickerTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openPicker() {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitUntil(5_000) { shown("Choose") }
        rule.onNodeWithText("Choose").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("Choose a vacation") }
    }

    private fun selected() = runBlocking { backend.container.settingsStore.flow.first().let { it.selectedSlug to it.selectedName } }

    /**
     * The screen as the route calls it, with onDone observed: under the test's clock a coroutine
     * resumed from DataStore's thread would pop the back stack off the main thread.
     */
    private fun picker(): () -> Boolean {
        var done = false
        rule.activity.setContent { VacationPickerScreen(backend.container, onDone = { done = true }) }
        return { done }
    }

    @Test fun choosesATripForUploads() {
        runBlocking { backend.container.repository.createVacation("Lisbon").getOrThrow() }
        openPicker()
        rule.waitUntil(5_000) { shown("Admin") }
        val done = picker()
        rule.waitUntil(5_000) { shown("Lisbon") }
        rule.onNodeWithText("Lisbon").performClick()
        rule.waitUntil(5_000) { done() }
        assertEquals("lisbon" to "Lisbon", selected())
    }

    @Test fun createsATripThereAndChoosesIt() {
        val done = picker()
        rule.waitUntil(5_000) { shown("No trips yet") }
        rule.onNodeWithText("New trip").performClick()
        rule.onNodeWithText("Trip name").performTextInput("Road to Porto")
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(5_000) { done() }
        assertEquals("road-to-porto" to "Road to Porto", selected())
    }
}
