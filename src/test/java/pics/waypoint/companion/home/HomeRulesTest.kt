package pics.waypoint.companion.home

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.ui.home.HomeScreen
import pics.waypoint.companion.ui.theme.WaypointTheme

/** Home's rules: what my role offers, where a trip opens, and the once-only Undo. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    private val repo get() = backend.container.repository
    private val opened = mutableListOf<String>()
    private var pendingDelete by mutableStateOf<String?>(null)
    private var shown by mutableStateOf(true)

    /** HomeScreen as WaypointNav calls it, with the browse target and the Trash payload held here. */
    private fun showHome() = rule.runOnUiThread {
        rule.activity.setContent {
            WaypointTheme {
                if (shown) HomeScreen(
                    container = backend.container,
                    onSettings = {}, onHistory = {}, onSearch = {},
                    onBrowse = { opened += it },
                    pendingDelete = pendingDelete,
                    onPendingDeleteConsumed = { pendingDelete = null },
                )
            }
        }
    }

    @Test fun anUploaderMayShareButNotSetTheCover() {
        backend.createUser("bob@example.com")
        val link = backend.asUser("bob@example.com") {
            val trip = createVacation("Bob's Nepal").getOrThrow()
            createInvite(trip.slug, Backend.ADMIN_EMAIL, "uploader").getOrThrow().link
        }
        blocking { repo.acceptInvite(link.substringAfterLast('/')).getOrThrow() }
        rule.refresh()
        rule.waitForText("Bob's Nepal")
        rule.onNodeWithText("SHARED").assertExists()
        rule.onNodeWithContentDescription("Share Bob's Nepal").assertExists()
        rule.onNodeWithText("Bob's Nepal").performTouchInput { longClick() }
        rule.waitForIdle()
        rule.onNodeWithText("Choose a cover photo").assertDoesNotExist()
    }

    @Test fun opensMyTripAndALinkWithoutPinInTheApp() {
        backend.createUser("bob@example.com")
        backend.asUser("bob@example.com") {
            val trip = createVacation("Bob's Chile").getOrThrow()
            createShare(trip.slug, null, "trip", "30d", email = Backend.ADMIN_EMAIL).getOrThrow()
        }
        blocking { repo.createVacation("Lima").getOrThrow() }
        showHome()
        rule.waitForText("Lima").performClick()
        rule.onNodeWithText("Bob's Chile").performClick()
        assertEquals(listOf("lima", "bob-s-chile"), opened)
    }

    @Test fun undoRestoresATripMovedToTrashAndIsOfferedOnce() {
        val trip = blocking { repo.createVacation("Capri").getOrThrow() }
        val id = blocking { repo.deleteVacation(trip.slug).getOrThrow() }
        pendingDelete = "$id|Capri"
        showHome()
        rule.waitForText("Moved “Capri” to Trash")
        rule.onNodeWithText("Undo").performClick()
        rule.waitForText("Capri")
        assertNull(pendingDelete)
        // Leaving home and coming back offers nothing again.
        shown = false
        rule.waitForIdle()
        shown = true
        rule.waitForText("Capri")
        rule.onNode(hasText("Moved", substring = true)).assertDoesNotExist()
    }
}
