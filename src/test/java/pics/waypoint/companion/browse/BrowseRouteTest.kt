/*
 * Walks the whole app as the signed-in admin: a trip with one photo is made on the server, Home is
 * refreshed to list it, and the trip is opened and closed. The trip is then opened again, moved to
 * Trash from its Manage tab, and restored from the snackbar's Undo.
 */
package pics.waypoint.companion.browse

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.home.refresh
import pics.waypoint.companion.home.waitForText

/** The browse route as the app joins it: MainActivity -> Home -> a trip, and back with a trashed trip to undo. */
@RunWith(RobolectricTestRunner::class)
class BrowseRouteTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    @Test fun opensATripFromHomeAndUndoesItsMoveToTrash() {
        val trip = backend.newTrip("Lisbon")
        backend.uploadPhoto(trip.slug)
        // The rule launched the activity before the trip existed, so Home is refreshed to list it.
        rule.refresh()
        rule.waitForText("Lisbon").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("1 photo", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Lisbon").performClick()
        rule.waitForText("Manage").performClick()
        rule.onNodeWithText("Delete trip").performClick()
        rule.onNodeWithText("Move to Trash").performClick()
        // The snackbar confirms the move; its Undo is then tapped and the trip shows again.
        rule.waitForText("Moved “Lisbon” to Trash")
        rule.onNodeWithText("Undo").performClick()
        rule.waitForText("Lisbon")
    }
}
