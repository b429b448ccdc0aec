/*
 * Drives the settings screen under Robolectric against the stub server that the Backend rule
 * provides. Each test signs in through the repository and then replaces the activity's content
 * with SettingsScreen. The screen's callbacks only append a route name to `asked`, so navigation
 * is checked as a recorded list instead of real screens. Results are read from the semantics tree,
 * from the settings store's flow and, for the session, from a direct HTTP call to the server. The
 * backend rule wraps the compose rule, so its setup runs before MainActivity launches and its
 * teardown runs after the activity closes.
 */
package pics.waypoint.companion.settings

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.ui.settings.SettingsScreen
import pics.waypoint.companion.ui.settings.updateThemeMode
import pics.waypoint.companion.ui.theme.Cream
import pics.waypoint.companion.ui.theme.InkDark

/** The settings route's screen as WaypointNav calls it, against the stub server (which offers version 18). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Built signed out, so each test picks its account in signInAndOpen. The latest version code
     * of 18 is the number offersTheServersUpdate expects to see as "Update to 18".
     */
    private val backend = Backend(signedIn = false, latestVersionCode = 18)
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule(backend).around(rule) sets the order: the backend's before-step runs first and its
     * after-step runs last, wrapping the activity's whole lifetime.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * A getter rather than a stored property, so backend.container is read at each use, after the
     * rule has run, and not when the test class is constructed.
     */
    private val container get() = backend.container
    /**
     * Holds the route names in the order the callbacks fired. opensTheOtherScreens compares the
     * whole list, so any extra or reordered callback fails it.
     */
    private val asked = mutableListOf<String>()

    /**
     * Blocks for the first value of the store's flow, which is the settings as they stand at that
     * moment. This is why the tests poll it inside waitUntil instead of reading it once.
     */
    private fun settings() = runBlocking { container.settingsStore.flow.first() }

    /** Signs in as [email] and shows the screen, recording each route it asks for. */
    private fun signInAndOpen(email: String = Backend.ADMIN_EMAIL, password: String = Backend.ADMIN_PASSWORD) {
        // The login happens before any content is set, so the screen opens already signed in.
        // getOrThrow fails the test at once if the server refuses the login.
        runBlocking { container.repository.login(backend.baseUrl, email, password, "Robolectric").getOrThrow() }
        // In place of the activity's own navigation, the screen as the settings route calls it.
        rule.runOnUiThread { rule.activity.setContent {
            // No real navigation follows a callback. The screen stays the activity's only content,
            // so later clicks in the same test still find its nodes.
            SettingsScreen(
                container,
                onBack = { asked += "back" }, onVacations = { asked += "vacations" },
                onMonitoring = { asked += "monitoring" }, onUsers = { asked += "users" },
                onTrash = { asked += "trash" }, onHelp = { asked += "help" }, onLoggedOut = { asked += "login" },
            )
        } }
    }

    /**
     * Matches on a substring, so a line such as the caption allowance can be found by its text
     * alone. It waits up to 15 seconds and throws if no node appears in that time.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText needs exactly one match. Labels that appear twice, such as "Change" once the
     * password dialog is open, are picked through onAllNodesWithText with an index instead.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** The "Open" button of the row titled [title]. */
    private fun openOf(title: String) = rule.onNode(hasText("Open") and hasParent(hasText(title))).performScrollTo()

    @Test fun showsWhoIsSignedInAndWhereAndSignsOut() {
        // Vacation mode is switched on before sign-in, so that signing out can be shown to turn it
        // off.
        runBlocking { container.settingsStore.setVacationMode(true, 1L) }
        signInAndOpen()
        // The token is read here, after sign-in and before sign-out, so the old token can still be
        // sent to the server afterwards.
        val token = container.tokenStore.getToken()
        waitFor("Signed in as ${Backend.ADMIN_EMAIL}")
        rule.onNodeWithText("on ${backend.baseUrl}").assertExists()
        click("Sign out")
        rule.waitUntil(15_000) { "login" in asked }
        assertFalse(container.repository.isLoggedIn())
        assertFalse(settings().vacationModeOn)
        // The server ended the session too: the old token is refused.
        val me = Request.Builder().url("${backend.baseUrl}/api/mobile/me").header("Authorization", "Bearer $token").build()
        // A plain OkHttpClient does not go through the app's own client. A 401 here therefore
        // comes from the server refusing the token, not from the app dropping it.
        assertEquals(401, OkHttpClient().newCall(me).execute().use { it.code })
    }

    @Test fun changesThePasswordAfterShowingTheServersRefusal() {
        signInAndOpen()
        // From here on, two nodes read "Change". The test takes index 1 as the dialog's submit
        // button.
        click("Change")
        rule.onNodeWithText("Current password").performTextInput("not-it")
        rule.onNodeWithText("New password (min 8 characters)").performTextInput("brand-new-pass")
        rule.onAllNodesWithText("Change")[1].performClick()
        // The first submission deliberately uses a wrong current password, so the server's refusal
        // text shows inside the dialog.
        waitFor("Your current password is wrong.")
        // The dialog's button reads "Change" again (not "Saving…") once the answer is in.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Change").fetchSemanticsNodes().size == 2 }
        // The field still holds "not-it". Clearing it first keeps the typed admin password from
        // being added to the old text.
        rule.onNodeWithText("Current password").performTextClearance()
        rule.onNodeWithText("Current password").performTextInput(Backend.ADMIN_PASSWORD)
        rule.onAllNodesWithText("Change")[1].performClick()
        waitFor("Password changed")
        // Logging in with the new password proves the change reached the server, not just that a
        // success message appeared.
        assertTrue(runBlocking { container.repository.login(backend.baseUrl, Backend.ADMIN_EMAIL, "brand-new-pass", "t").isSuccess })
    }

    /**
     * Each click changes one stored setting. The wait polls the store until all four expected
     * values hold at once: dark theme, "original" quality, wifiOnly false and chargingOnly true.
     */
    @Test fun choosesThemeQualityAndUploadConditions() {
        signInAndOpen()
        click("Dark")
        click("Original")
        click("Wi-Fi only")
        click("Only while charging")
        rule.waitUntil(15_000) {
            settings().let { it.themeMode == Settings.THEME_DARK && it.uploadQuality == "original" && !it.wifiOnly && it.chargingOnly }
        }
    }

    /**
     * NATIVE graphics mode makes view.draw produce real pixels. The background colour can only be
     * compared against the theme colours in that mode.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theChosenThemeReachesTheAppsTheme() {
        // The sign-in screen's background, drawn as the device would.
        fun background(): Int {
            // Nobody signs in here, so the decor view shows the sign-in screen.
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples one pixel 2 px from the left edge at half height. For a view 1920 px tall,
            // that is (2, 960).
            return bitmap.getPixel(2, view.height / 2)
        }
        // updateThemeMode is called directly rather than through the screen. This checks that a
        // stored mode change alone recolours the running activity, first to InkDark and then back
        // to Cream.
        runBlocking { updateThemeMode(container, Settings.THEME_DARK) }
        rule.waitUntil(15_000) { background() == InkDark.toArgb() }
        runBlocking { updateThemeMode(container, Settings.THEME_LIGHT) }
        rule.waitUntil(15_000) { background() == Cream.toArgb() }
    }

    @Test fun sendsFeedback() {
        signInAndOpen()
        click("\ud83d\udcac  Send feedback")
        // Index 3 takes the fourth "★" node in tree order as the rating that is given.
        rule.onAllNodesWithText("★")[3].performClick()
        rule.onNodeWithText("Ideas, requests, ways we can improve…").performTextInput("Love the map")
        rule.onNodeWithText("Send").performClick()
        waitFor("Thanks — we read every note.")
    }

    @Test fun switchingTheServerSignsOutFirst() {
        runBlocking { container.settingsStore.setVacationMode(true, 1L) }
        signInAndOpen()
        // Switching servers asks for confirmation first. After "Switch", the screen must ask for
        // the login route, end the session, store the staging URL and turn vacation mode off.
        click("Use Staging")
        rule.onNodeWithText("Switch").performClick()
        rule.waitUntil(15_000) { "login" in asked }
        assertFalse(container.repository.isLoggedIn())
        assertEquals(Settings.STAGING_BASE_URL, settings().baseUrl)
        assertFalse(settings().vacationModeOn)
    }

    @Test fun showsTheMonthsCaptionAllowanceAndNoAdminScreens() {
        // A plain user with a monthly allowance of 100 captions, 0 of them used. The sign-in uses
        // "password-123" as this user's password, and the admin-only rows must be absent.
        backend.createUser("sam@example.com")
        signInAndOpen("sam@example.com", "password-123")
        waitFor("0 of 100 captions used this month · 100 left")
        rule.onNodeWithText("Monitoring").assertDoesNotExist()
        rule.onNodeWithText("Users").assertDoesNotExist()
    }

    @Test fun offersTheServersUpdate() {
        signInAndOpen()
        waitFor("Update to 18")
    }

    @Test fun opensTheOtherScreens() {
        signInAndOpen()
        // Waits until the admin rows have loaded before clicking, so the row lookups below find
        // their buttons.
        waitFor("Monitoring")
        click("Choose")
        click("\ud83d\udcd6  How to use Waypoint")
        openOf("Recently deleted").performClick()
        openOf("Monitoring").performClick()
        openOf("Users").performClick()
        // Lists the exact order of the clicks: "Choose" leads to vacations, the help row to help,
        // then the Open buttons of trash, monitoring and users.
        assertEquals(listOf("vacations", "help", "trash", "monitoring", "users"), asked)
    }

    @Test fun turnsVacationModeOnAndAsksAboutLiveLocationOnce() {
        signInAndOpen()
        // Photo access refused first: the mode stays off and says why, until access is allowed.
        rule.onNode(isToggleable() and hasText("Vacation Mode")).performClick()
        // The shadow activity records the last permission request. It is answered here as the
        // system would, with PERMISSION_DENIED for every permission asked.
        val request = shadowOf(rule.activity).lastRequestedPermission
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitFor("Vacation Mode needs access to your photos.")
        // Photo and notification access are granted on the shadow app before the second toggle.
        // The test then expects the live-location question and no access warning.
        shadowOf(backend.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        rule.onNode(isToggleable() and hasText("Vacation Mode")).performClick()
        waitFor("Share your live location?")
        assertTrue(rule.onAllNodesWithText("Vacation Mode needs access to your photos.").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Not now").performClick()
        // "Not now" still turns the mode on and records that the question was asked, but leaves
        // presenceEnabled false.
        rule.waitUntil(15_000) { settings().vacationModeOn && settings().presenceAsked }
        assertFalse(settings().presenceEnabled)
    }
}
