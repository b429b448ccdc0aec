package pics.waypoint.companion.vacation

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** The "vacations" route's screen: the trip that Vacation Mode uploads to. */
@RunWith(RobolectricTestRunner::class)
class VacationPickerTest {
    private val backend = Backend(signedIn = false)
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)
    private var done = false

    private fun signIn() = runBlocking {
        backend.container.repository.login(backend.baseUrl, Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD, "Robolectric").getOrThrow()
    }

    private fun showPicker() {
        rule.activity.setContent { VacationPickerScreen(backend.container, onDone = { done = true }) }
    }

    private fun selected() = runBlocking { backend.container.settingsStore.flow.first().let { it.selectedSlug to it.selectedName } }

    @Test fun choosesATripForUploads() {
        signIn()
        runBlocking { backend.container.repository.createVacation("Lisbon").getOrThrow() }
        showPicker()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Lisbon").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Lisbon").performClick()
        rule.waitUntil(5_000) { done }
        assertEquals("lisbon" to "Lisbon", selected())
    }

    @Test fun createsATripThereAndChoosesIt() {
        signIn()
        showPicker()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("No trips yet", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("New trip").performClick()
        rule.onNodeWithText("Trip name").performTextInput("Road to Porto")
        rule.onNodeWithText("Create").performClick()
        rule.waitUntil(5_000) { done }
        assertEquals("road-to-porto" to "Road to Porto", selected())
    }
}
