package pics.waypoint.companion.trash

import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.screenHost
import pics.waypoint.companion.ui.purgeTripAction
import pics.waypoint.companion.ui.restoreTripAction
import pics.waypoint.companion.ui.trash.TrashActions
import pics.waypoint.companion.ui.trash.TrashScreen
import pics.waypoint.companion.ui.trashedTripsLoader

@RunWith(RobolectricTestRunner::class)
class TrashScreenTest {
    private val backend = Backend()
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = screenHost(backend, rule)
    private val repo get() = backend.container.repository

    private fun trashed(name: String) = runBlocking {
        repo.deleteVacation(repo.createVacation(name).getOrThrow().slug).getOrThrow()
    }

    private fun tripNames() = runBlocking { repo.vacations().getOrThrow().vacations.map { it.name } }

    // As WaypointNav's "trash" route joins it.
    private fun show() = rule.setContent {
        TrashScreen(
            actions = remember {
                TrashActions(
                    list = trashedTripsLoader(backend.container),
                    restore = restoreTripAction(backend.container),
                    purge = purgeTripAction(backend.container),
                )
            },
            onBack = {},
        )
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun restoreBringsTheTripBack() {
        trashed("Greece 2026")
        show()
        waitForText("Greece 2026")
        rule.onNodeWithText("0 photos · deletes in 30 days").assertExists()
        rule.onNodeWithText("Restore").performClick()
        waitForText("Nothing in Trash.")
        assertEquals(listOf("Greece 2026"), tripNames())
    }

    @Test fun deleteForeverAsksFirstAndThenPurges() {
        trashed("Greece 2026")
        show()
        waitForText("Greece 2026")
        rule.onNodeWithText("Delete forever").performClick()
        rule.onNodeWithText("Permanently delete?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Greece 2026").assertExists()
        assertEquals(1, runBlocking { repo.trash().getOrThrow().size })

        rule.onNodeWithText("Delete forever").performClick()
        rule.onAllNodesWithText("Delete forever")[1].performClick()
        waitForText("Nothing in Trash.")
        assertEquals(0, runBlocking { repo.trash().getOrThrow().size })
        assertEquals(emptyList<String>(), tripNames())
    }

    @Test fun failedLoadOffersRetry() {
        backend.server.stop()
        show()
        waitForText("Couldn't load Trash.")
        rule.onNodeWithText("Retry").assertExists()
    }
}
