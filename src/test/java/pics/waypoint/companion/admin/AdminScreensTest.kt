package pics.waypoint.companion.admin

import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import pics.waypoint.companion.screenHost
import pics.waypoint.companion.ui.adminConfigLoader
import pics.waypoint.companion.ui.adminUsersLoader
import pics.waypoint.companion.ui.admin.AdminUserActions
import pics.waypoint.companion.ui.admin.MonitoringScreen
import pics.waypoint.companion.ui.admin.UsersScreen
import pics.waypoint.companion.ui.deleteAdminUser
import pics.waypoint.companion.ui.fetchCurrentUserId
import pics.waypoint.companion.ui.onlineSessionsLoader
import pics.waypoint.companion.ui.patchAdminUser
import pics.waypoint.companion.ui.setSignupsOpenAction

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    private val backend = Backend()
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = screenHost(backend, rule)
    private val repo get() = backend.container.repository

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // As WaypointNav's "users" route joins it.
    private fun showUsers() {
        rule.setContent {
            UsersScreen(
                actions = remember {
                    val c = backend.container
                    AdminUserActions(
                        config = adminConfigLoader(c),
                        setSignupsOpen = setSignupsOpenAction(c),
                        list = adminUsersLoader(c),
                        patch = { patch -> patchAdminUser(c, patch) },
                        delete = { userId -> deleteAdminUser(c, userId) },
                        selfId = { fetchCurrentUserId(c) },
                    )
                },
                onBack = {},
            )
        }
        waitForText("Manage")
    }

    private fun ann() = runBlocking { repo.adminUsers().getOrThrow().firstOrNull { it.email == "ann@example.com" } }

    @Test fun monitoringShowsWhoIsOnlineWithDeviceAndAppVersion() {
        rule.setContent { MonitoringScreen(loadSessions = onlineSessionsLoader(backend.container), onBack = {}) }
        waitForText("1 online · 1 session")
        rule.onNodeWithText(Backend.ADMIN_EMAIL).assertExists()
        rule.onNodeWithText("Online").assertExists()
        rule.onNodeWithText("Android 15 (API 35) · App ${BuildConfig.VERSION_NAME}").assertExists()
    }

    @Test fun managesAnotherAccount() {
        backend.createUser("ann@example.com")
        showUsers()
        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Set storage space…").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("2")
        rule.onNodeWithText("Set custom").performClick()
        waitForText("0 MB of 2 GB · 0 trips")
        assertEquals(2L * 1024 * 1024 * 1024, ann()!!.quotaBytes)

        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Suspend account").performClick()
        waitForText("SUSPENDED")
        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Reactivate account").performClick()
        rule.waitUntil(15_000) { ann()!!.status == "active" }

        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Make admin").performClick()
        rule.waitUntil(15_000) { ann()!!.isSuperAdmin }
        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Remove admin").performClick()
        rule.waitUntil(15_000) { !ann()!!.isSuperAdmin }

        rule.onNodeWithText("ann").performClick()
        rule.onNodeWithText("Delete account").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("ann").fetchSemanticsNodes().isEmpty() }
        assertEquals(null, ann())
    }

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
        rule.waitUntil(15_000) { runBlocking { !repo.signupStatus().getOrThrow().signupsOpen } }
        rule.onNode(isToggleable()).assertIsOff()
        rule.onNodeWithText("Off — invite-only").assertExists()
        assertTrue(runCatching { backend.createUser("ann@example.com") }.isFailure)
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(15_000) { runBlocking { repo.adminConfig().getOrThrow().signupsOpen } }
        backend.createUser("ann@example.com")
    }
}
