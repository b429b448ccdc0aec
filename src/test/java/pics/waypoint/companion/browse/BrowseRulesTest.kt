/*
 * Composes the browse screens directly, without MainActivity, against the stub server that Backend
 * signs into. The app's sign-in is switched with joinAs to check which tabs and photos each role
 * gets. ManageTab is fed repository-backed actions to test the revert of a failed bulk action.
 * groupByMonth is checked on its own, without the UI.
 */
package pics.waypoint.companion.browse

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.ui.browse.BrowseScreen
import pics.waypoint.companion.ui.browse.ManageActions
import pics.waypoint.companion.ui.browse.ManageTab
import pics.waypoint.companion.ui.browse.groupByMonth

/** The rules the trip browser rests on: tabs by role, the manage scope, undo of a failed bulk action, month grouping. */
@RunWith(RobolectricTestRunner::class)
class BrowseRulesTest {
    /**
     * Runs before the compose rule is built, so the package manager knows its host activity when
     * the rule launches it.
     */
    init { hostComposeActivity() }
    private val backend = Backend()
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Photo tiles are the nodes carrying a long-click action.
     */
    private val tiles get() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))

    @Test fun viewersGetOnlyMapAndGallery() {
        val trip = backend.newTrip("Vienna")
        // joinAs leaves the app signed in as the viewer, so the screen loads with that role.
        backend.joinAs("vera@example.com", "viewer", trip.slug)
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}) }
        rule.waitUntil(15_000) { shows("Vienna") }
        rule.onNodeWithText("Gallery").assertExists()
        rule.onNodeWithText("Manage").assertDoesNotExist()
        rule.onNodeWithText("Upload").assertDoesNotExist()
    }

    @Test fun uploadersManageOnlyTheirOwnPhotos() {
        val trip = backend.newTrip("Cairo")
        backend.uploadPhoto(trip.slug)
        backend.uploadPhoto(trip.slug)
        backend.joinAs("ursula@example.com", "uploader", trip.slug)
        // Uploaded as the uploader, whose token is now in use; the two before belong to the admin.
        backend.uploadPhoto(trip.slug)
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}) }
        rule.waitUntil(15_000) { shows("Cairo") }
        rule.onNodeWithText("Upload").assertExists()
        rule.onNodeWithText("Manage").performClick()
        rule.waitUntil(15_000) { tiles.fetchSemanticsNodes().isNotEmpty() }
        // Of the three photos on the trip, only the uploader's one is shown under Manage.
        assertEquals(1, tiles.fetchSemanticsNodes().size)
        rule.onNodeWithText("Your photos on this trip", substring = true).assertExists()
    }

    @Test fun aFailedBulkActionIsUndone() {
        val trip = backend.newTrip("Quito")
        backend.uploadPhoto(trip.slug)
        val repo = backend.container.repository
        // Each action unwraps its repository result with getOrThrow, so a failed request reaches
        // ManageTab as an exception.
        val actions = ManageActions(
            loadPhotos = { s, ownOnly -> repo.photos(s, ownOnly).getOrThrow() },
            bulk = { s, kind, ids -> repo.bulkPhotos(s, kind, ids).getOrThrow() },
            patch = { s, id, description, hidden -> repo.patchPhoto(s, id, description, hidden).getOrThrow() },
            deleteTrip = { s -> repo.deleteVacation(s).getOrThrow() },
        )
        var notified: String? = null
        rule.setContent { ManageTab(actions, trip.slug, notify = { notified = it }) }
        rule.waitUntil(15_000) { tiles.fetchSemanticsNodes().isNotEmpty() }
        // The trip goes away on the server, so the hide fails.
        runBlocking { repo.deleteVacation(trip.slug).getOrThrow() }
        // A long press selects the tile, which makes the bulk actions appear.
        tiles[0].performTouchInput { longClick() }
        rule.onNodeWithText("Hide").performClick()
        rule.waitUntil(15_000) { notified == "Action failed — reverted" }
        // Lets the revert recompose before checking that no tile is marked hidden.
        rule.waitForIdle()
        rule.onNodeWithText("HIDDEN").assertDoesNotExist()
    }

    @Test fun groupsPhotosByMonthWithUndatedLast() {
        fun p(id: String, takenAt: String?) = PhotoDto(id, takenAt, thumb = "", medium = "")
        // The months come out ascending (March with c, then April), undated photos go last, and
        // within April, a stays before d as in the input, though d is earlier.
        val sections = groupByMonth(listOf(p("a", "2024-04-02T09:00:00Z"), p("b", null), p("c", "2024-03-30T10:00:00Z"), p("d", "2024-04-01T08:00:00Z")))
        assertEquals(listOf("March 2024", "April 2024", "Undated"), sections.map { it.label })
        assertEquals(listOf(listOf("c"), listOf("a", "d"), listOf("b")), sections.map { s -> s.photos.map { it.id } })
    }
}
