/*
 * Checks the trash screen the way a user reaches it through MainActivity: the Settings icon, then
 * the Open button in the "Recently deleted" row. Trips are created and deleted through the
 * repository before the screen opens, so each test starts with known trash contents. Outcomes are
 * checked both on screen and by asking the repository for trips and trash afterwards. The backend
 * rule wraps the compose rule, so the stub server runs for the activity's whole life.
 */
package pics.waypoint.companion.trash

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.home.waitForText

/** Trash, opened from Home through Settings' "Recently deleted", against the stub server. */
@RunWith(RobolectricTestRunner::class)
class TrashScreenTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)
    /**
     * A getter, so the repository is looked up after the backend rule has run.
     */
    private val repo get() = backend.container.repository

    private fun trashed(name: String) = runBlocking {
        // Creates a trip and deletes it straight away, so it exists only in trash. A failure at
        // either step throws and fails the test.
        repo.deleteVacation(repo.createVacation(name).getOrThrow().slug).getOrThrow()
    }

    /**
     * Lists the names of live trips only. Restore must add a name back here, and a purge must
     * leave the list empty.
     */
    private fun tripNames() = runBlocking { repo.vacations().getOrThrow().vacations.map { it.name } }

    private fun show() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Scrolls before clicking, since the "Recently deleted" row may sit below the visible part
        // of Settings.
        rule.onNode(hasText("Open") and hasParent(hasText("Recently deleted"))).performScrollTo().performClick()
    }

    @Test fun restoreBringsTheTripBack() {
        trashed("Greece 2026")
        show()
        rule.waitForText("Greece 2026")
        // A freshly deleted, empty trip shows 0 photos and the full 30-day countdown.
        rule.onNodeWithText("0 photos · deletes in 30 days").assertExists()
        rule.onNodeWithText("Restore").performClick()
        rule.waitForText("Nothing in Trash.")
        assertEquals(listOf("Greece 2026"), tripNames())
    }

    @Test fun deleteForeverAsksFirstAndThenPurges() {
        trashed("Greece 2026")
        show()
        rule.waitForText("Greece 2026")
        rule.onNodeWithText("Delete forever").performClick()
        rule.onNodeWithText("Permanently delete?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Greece 2026").assertExists()
        // Cancel must leave the server untouched as well: exactly one item is still in trash.
        assertEquals(1, runBlocking { repo.trash().getOrThrow().size })

        rule.onNodeWithText("Delete forever").performClick()
        // With the confirmation open, two nodes read "Delete forever". Index 1 is taken as the
        // dialog's confirm button.
        rule.onAllNodesWithText("Delete forever")[1].performClick()
        rule.waitForText("Nothing in Trash.")
        assertEquals(0, runBlocking { repo.trash().getOrThrow().size })
        // A purged trip is gone from both trash and the trip list.
        assertEquals(emptyList<String>(), tripNames())
    }

    @Test fun failedLoadOffersRetry() {
        rule.onNodeWithContentDescription("Settings").performClick()
        // The server stops after Settings is shown but before Trash opens, so only the trash load
        // fails and the error with Retry appears.
        backend.server.stop()
        rule.onNode(hasText("Open") and hasParent(hasText("Recently deleted"))).performScrollTo().performClick()
        rule.waitForText("Couldn't load Trash.")
        rule.onNodeWithText("Retry").assertExists()
    }
}
