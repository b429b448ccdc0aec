/*
 * Drives the admin screens through MainActivity as the admin account that Backend signs in before
 * the activity starts. Each test reaches a screen through Settings, taps through dialogs, and then
 * checks the result twice: in the list shown, and on the server through repository calls. Server
 * answers come back asynchronously, so most checks poll with waitUntil for up to 15 seconds
 * instead of asserting at once. Other accounts and trips are made on the server by switching the
 * repository's sign-in, and the app is switched back to the admin before the UI is used.
 */
package pics.waypoint.companion.admin

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.BuildConfig
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.browse.newTrip
import pics.waypoint.companion.browse.signIn
import pics.waypoint.companion.browse.uploadPhoto
import pics.waypoint.companion.home.waitForText

/** Monitoring and Users, opened from Home through Settings as the super-admin, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Backend is the outer rule, so the server is up and the admin signed in before the activity
     * launches, and the server stops only after the activity is gone.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)
    private val repo get() = backend.container.repository

    /** Settings shows the super-admin's rows once it knows who is signed in. */
    private fun openFromSettings(row: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        // Matches the Open button whose parent holds the row's label, so the Monitoring and Users
        // rows are told apart.
        val open = hasText("Open") and hasParent(hasText(row))
        rule.waitUntil(15_000) { rule.onAllNodes(open).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls first so that the tap lands inside the window.
        rule.onNode(open).performScrollTo().performClick()
    }

    private fun showUsers() {
        openFromSettings("Users")
        rule.waitForText("Manage")
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Counts ADMIN chips in the list, so a role change can be seen once the list is redrawn.
     */
    private fun adminChips() = rule.onAllNodesWithText("ADMIN").fetchSemanticsNodes().size

    /**
     * Turns the enabled assertion into a boolean: false while the switch is disabled, waiting for
     * the server.
     */
    private fun toggleReady() = runCatching { rule.onNode(isToggleable()).assertIsEnabled() }.isSuccess

    /**
     * Reads ann's account from the server's admin list; null once she is deleted. Each call blocks
     * the test thread on a request.
     */
    private fun ann() = runBlocking { repo.adminUsers().getOrThrow().firstOrNull { it.email == "ann@example.com" } }

    @Test fun monitoringShowsWhoIsOnlineWithDeviceAndAppVersion() {
        openFromSettings("Monitoring")
        // Backend's sign-in is the only session, so the summary reads one online and one session.
        rule.waitForText("1 online · 1 session")
        rule.onNodeWithText(Backend.ADMIN_EMAIL).assertExists()
        rule.onNodeWithText("Online").assertExists()
        rule.onNodeWithText("Android 15 (API 35) · App ${BuildConfig.VERSION_NAME}").assertExists()
    }

    @Test fun managesAnotherAccount() {
        // ann owns a trip with a photo, where the signed-in admin is a viewer.
        backend.createUser("ann@example.com")
        backend.signIn("ann@example.com", "password-123")
        val alps = backend.newTrip("Ann's Alps")
        backend.uploadPhoto(alps.slug)
        // The last path segment of the invite link is the code that acceptInvite takes.
        val link = runBlocking { repo.createInvite(alps.slug, Backend.ADMIN_EMAIL, "viewer").getOrThrow().link }
        // Back to the admin before accepting, so the invite joins the admin and the screens act as
        // the admin.
        backend.signIn(Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD)
        runBlocking { repo.acceptInvite(link.substringAfterLast('/')).getOrThrow() }
        showUsers()
        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Set storage space…").performClick()
        // The field takes gigabytes: 2 becomes 2 × 1024³ = 2147483648 bytes on the server, as
        // asserted below.
        rule.onNode(hasSetTextAction()).performTextReplacement("2")
        rule.onNodeWithText("Set custom").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("of 2 GB · 1 trip", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2L * 1024 * 1024 * 1024, ann()!!.quotaBytes)

        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Suspend account").performClick()
        rule.waitForText("SUSPENDED")
        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Reactivate account").performClick()
        // Waits for both the server and the list to show the reactivation before the next tap.
        rule.waitUntil(15_000) { ann()!!.status == "active" && !shows("SUSPENDED") }

        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Make admin").performClick()
        // The list shows the change (an ADMIN chip beside the signed-in admin's own) before the next tap.
        rule.waitUntil(15_000) { ann()!!.isSuperAdmin && adminChips() == 2 }
        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Remove admin").performClick()
        rule.waitUntil(15_000) { !ann()!!.isSuperAdmin && adminChips() == 1 }

        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Delete account").performClick()
        // The confirm dialog counts her trips: one, made above.
        rule.onNodeWithText("Their 1 trip and photos are kept", substring = true).assertExists()
        rule.onNodeWithText("Delete").performClick()
        // Waits until no node reads ann, that is, her row is gone from the list.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("ann").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, ann())
        // Her trip stays on Home with its photo, and opens.
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        rule.waitForText("Ann's Alps")
        rule.onNodeWithText("Ann's Alps").performClick()
        rule.waitForText("Gallery")
        rule.onNodeWithText("1 photo", substring = true).assertExists()
    }

    /**
     * For the signed-in admin's own row, only the storage action stays enabled.
     */
    @Test fun noActionOnOnesOwnAccount() {
        showUsers()
        rule.onNodeWithText(Backend.ADMIN_EMAIL).performClick()
        rule.onNodeWithText("Set storage space…").assertIsEnabled()
        rule.onNodeWithText("Suspend account").assertIsNotEnabled()
        rule.onNodeWithText("Remove admin").assertIsNotEnabled()
        rule.onNodeWithText("Delete account").assertIsNotEnabled()
    }

    @Test fun signUpsToggleClosesAndReopensThemOnTheServer() {
        showUsers()
        rule.onNodeWithText("Open — anyone can sign up").assertExists()
        rule.onNode(isToggleable()).performClick()
        // The switch is enabled again once the app has the server's answer; a tap before that is ignored.
        rule.waitUntil(15_000) { runBlocking { !repo.signupStatus().getOrThrow().signupsOpen } && toggleReady() }
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText("Off — invite-only").assertExists()
        // createUser throws when sign-up is refused; runCatching turns that into a failure result.
        assertTrue(runCatching { backend.createUser("ann@example.com") }.isFailure)
        rule.onNode(isToggleable()).performClick()
        // The second tap reopens sign-ups. The test waits on the server's config, after which a
        // new sign-up must succeed.
        rule.waitUntil(15_000) { runBlocking { repo.adminConfig().getOrThrow().signupsOpen } }
        backend.createUser("ann@example.com")
    }
}
