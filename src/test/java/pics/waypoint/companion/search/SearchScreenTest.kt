/*
 * Exercises photo search through MainActivity against the Backend rule's server. It covers results
 * grouped by trip, the routes that opened results lead to, trashing a trip opened from search and
 * undoing it, the no-match state, and the error shown once the server is gone. Trips are seeded
 * with captioned uploads using HomeTest's blocking and upload helpers. Queries go into the single
 * text field and are submitted with the IME action.
 */
package pics.waypoint.companion.search

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.home.blocking
import pics.waypoint.companion.home.upload
import pics.waypoint.companion.ui.Routes
import pics.waypoint.companion.ui.search.SearchScreen
import pics.waypoint.companion.ui.searchAction

/** Search, opened from Home's top bar, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /** A new trip with one uploaded photo captioned [caption]; gives (slug, photo id). */
    private fun tripWithPhoto(trip: String, caption: String): Pair<String, String> {
        val repo = backend.container.repository
        val dto = blocking { repo.createVacation(trip).getOrThrow() }
        val id = backend.upload(dto)
        // The caption is set as the photo's description, which is the text the later queries
        // match.
        blocking { repo.patchPhoto(dto.slug, id, description = caption).getOrThrow() }
        return dto.slug to id
    }

    private fun search(q: String) {
        // onNode needs exactly one editable field on screen, and replacing the text instead of
        // appending clears any earlier query.
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    private fun openAndSearch(q: String) {
        rule.onNodeWithContentDescription("Search").performClick()
        search(q)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun findsPhotosGroupedByTrip() {
        tripWithPhoto("Greece 2026", "harbour at dusk")
        tripWithPhoto("Lisbon", "harbour boats")
        tripWithPhoto("Alps", "snowy peak")
        openAndSearch("harbour")
        // Two of the three captions contain the word, each in a different trip.
        waitForText("2 photos in 2 trips")
        rule.onNodeWithText("Greece 2026").assertExists()
        rule.onNodeWithText("harbour boats").assertExists()
        rule.onNodeWithText("snowy peak").assertDoesNotExist()
    }

    @Test fun opensTheTripOrThePhotoInTheBrowseRoute() {
        val (greece, photo) = tripWithPhoto("Greece 2026", "harbour at dusk")
        val asked = mutableListOf<String>()
        // The screen as the search route calls it, each open recorded as the route it navigates to.
        rule.runOnUiThread { rule.activity.setContent {
            SearchScreen(
                search = searchAction(backend.container),
                onBack = {},
                onOpenTrip = { slug -> asked += Routes.browse(slug) },
                onOpenPhoto = { slug, photoId -> asked += Routes.browsePhoto(slug, photoId) },
            )
        } }
        search("harbour")
        waitForText("harbour at dusk")
        rule.onNodeWithText("harbour at dusk").performClick()
        rule.onNodeWithText("Greece 2026").performClick()
        // The photo route adds the photo id as a query parameter on the trip's browse route, and
        // the list keeps the order of the clicks.
        assertEquals(listOf("browse/$greece?photo=$photo", "browse/$greece"), asked)
    }

    @Test fun aTripOpenedFromSearchAndTrashedGoesBackHomeWithItsUndo() {
        tripWithPhoto("Lisbon", "harbour boats")
        openAndSearch("harbour")
        waitForText("Lisbon")
        rule.onNodeWithText("Lisbon").performClick()
        waitForText("Manage")
        rule.onNodeWithText("Manage").performClick()
        rule.onNodeWithText("Delete trip").performClick()
        rule.onNodeWithText("Move to Trash").performClick()
        // The curly quotes are part of the expected snackbar text.
        waitForText("Moved \u201cLisbon\u201d to Trash")
        rule.onNodeWithText("Undo").performClick()
        // Undo must restore the trip on the server, which is polled for up to 15 seconds.
        rule.waitUntil(15_000) { blocking { backend.container.repository.vacations().getOrThrow() }.vacations.any { it.name == "Lisbon" } }
    }

    @Test fun noMatchShowsTheEmptyState() {
        tripWithPhoto("Greece 2026", "harbour at dusk")
        openAndSearch("volcano")
        waitForText("No photos match \u201cvolcano\u201d.")
    }

    @Test fun blankQueryAsksNothingWhileAFailedSearchShowsTheError() {
        rule.onNodeWithContentDescription("Search").performClick()
        // Stopping the server after the screen opens makes any real request fail.
        backend.server.stop()
        // A whitespace-only query sends nothing, so no error appears even though the server is
        // down.
        search("   ")
        rule.waitForIdle()
        rule.onNodeWithText("Couldn't search right now.").assertDoesNotExist()
        search("harbour")
        waitForText("Couldn't search right now.")
        rule.onNodeWithText("Retry").assertExists()
    }
}
