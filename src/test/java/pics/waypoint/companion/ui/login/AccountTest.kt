package pics.waypoint.companion.ui.login

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.data.UpdateGate
import waypoint.stub.StubServer

/** The account jobs through MainActivity against the stub server, starting signed out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val backend = Backend(signedIn = false)
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(compose)
    private val repository get() = backend.container.repository

    @After fun reset() {
        UpdateGate.clear()
    }

    private fun launch(link: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(backend.app, MainActivity::class.java).apply { link?.let { data = Uri.parse(it) } },
    )

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Scrolled into the window first: a tap outside it reaches nothing. */
    private fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).performScrollTo().performClick()

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        click("Sign in")
    }

    /**
     * Signs in on the login screen, then waits without driving frames until the token is stored and
     * a moment more: the app navigates on the thread that got the server's answer (see Backend), and
     * a frame driven meanwhile would rebuild the nav graph while that thread changes its back stack.
     */
    private fun signInAndLetItNavigate(email: String, password: String) {
        signIn(email, password)
        val end = System.currentTimeMillis() + 15_000
        while (!repository.isLoggedIn() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(500)
    }

    /** The stored site is one where no server answers; the user types the stub server's address in the login screen. */
    private fun launchTypingTheSite(): ActivityScenario<MainActivity> {
        runBlocking { backend.container.settingsStore.setBaseUrl("http://127.0.0.1:9") }
        return launch().also { compose.onNodeWithText("Site address").performTextReplacement(backend.baseUrl) }
    }

    @Test fun logsInOnTheSiteTyped() {
        launchTypingTheSite().use {
            signInAndLetItNavigate(Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD)
            // Signed in, Home shown (the activity is not closed mid-navigation), and the typed site is the one stored.
            waitFor("No trips yet")
            compose.waitUntil(15_000) {
                repository.isLoggedIn() && runBlocking { backend.container.settingsStore.flow.first().baseUrl } == backend.baseUrl
            }
        }
    }

    @Test fun aWrongPasswordIsShownAndKeepsTheUserOut() = launch().use {
        signIn(Backend.ADMIN_EMAIL, "not-the-password")
        waitFor("Wrong email or password.")
        assertTrue(!repository.isLoggedIn())
    }

    @Test fun signsUpThroughTheHumanCheck() = launchTypingTheSite().use {
        click("Don't have an account? Create one")
        compose.onNodeWithText("Email").performTextInput("new@example.com")
        compose.onNodeWithText("Password (min 8 characters)").performTextInput("password-123")
        compose.onNodeWithText("Confirm password").performTextInput("password-123")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("Create account")
        waitFor("Quick human check")
        // The page's script would call the bridge; Robolectric runs no JavaScript, so the host does.
        val webView = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("${backend.baseUrl}/turnstile", shadowOf(webView).lastLoadedUrl)
        val page = OkHttpClient().newCall(Request.Builder().url("${backend.baseUrl}/turnstile").build()).execute().use { it.body!!.string() }
        val token = Regex("data-token=\"([^\"]+)\"").find(page)!!.groupValues[1]
        (shadowOf(webView).getJavascriptInterface("WaypointTurnstile") as TurnstileBridge).onToken(token)
        waitFor("Your account is ready")
        assertTrue(runBlocking { repository.login(backend.baseUrl, "new@example.com", "password-123", "test") }.isSuccess)
    }

    @Test fun closedSignUpsShowAsInviteOnly() {
        runBlocking {
            repository.login(backend.baseUrl, Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD, "test").getOrThrow()
            repository.setSignupsOpen(false).getOrThrow()
            repository.logout()
        }
        launch().use {
            click("Don't have an account? Create one")
            waitFor("Sign-ups are currently invite-only")
        }
    }

    @Test fun aResetRequestReadsAsSentWhetherOrNotTheAccountExists() = launchTypingTheSite().use {
        click("Forgot password?")
        compose.onNodeWithText("Email").performTextInput("nobody@example.com")
        click("Send reset link")
        waitFor("If an account exists for nobody@example.com")
    }

    /** The admin's link to a new trip [tripName] for [email] (signed up here) as [role]; the app is left signed out. */
    private fun adminsLink(tripName: String, email: String, role: String): String {
        val link = runBlocking {
            repository.login(backend.baseUrl, Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD, "test").getOrThrow()
            val trip = repository.createVacation(tripName).getOrThrow()
            repository.createInvite(trip.slug, email, role).getOrThrow().link.also { repository.logout() }
        }
        backend.createUser(email)
        return link
    }

    @Test fun anInviteLinkOpensOnceSignedInAndIsAccepted() {
        val link = adminsLink("Lisbon", "guest@example.com", "viewer")
        runBlocking { repository.login(backend.baseUrl, "guest@example.com", "password-123", "test").getOrThrow() }
        launch(link).use {
            waitFor("You're in!")
            waitFor("Lisbon has been added to your trips.")
        }
    }

    @Test fun anInviteLinkOpenedAfterTheSessionEndedSaysSoAndNotThatTheInviteIsDead() {
        val link = adminsLink("Lisbon", "guest@example.com", "viewer")
        // A token the server no longer knows, as after the session ended elsewhere.
        backend.container.tokenStore.setToken("ended-session")
        launch(link).use { waitFor("You're signed out") }
    }

    @Test fun aTransferLinkOpenedWhileSignedOutShowsRightAfterSignIn() {
        val link = adminsLink("Porto", "heir@example.com", "owner")
        launch().use { scenario ->
            waitFor("Sign in to your account")
            // Delivered as the system delivers a link to the running activity.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
            signInAndLetItNavigate("heir@example.com", "password-123")
            waitFor("Porto now belongs to you")
            compose.onNodeWithText("Open the trip").performClick()
            waitFor("Manage")
        }
    }

    @Test fun aTooOldAppShowsOnlyTheUpdate() {
        val server = StubServer.start(adminEmail = "a@example.com", adminPassword = "pass-1234", minVersionCode = 18)
        try {
            runBlocking { backend.container.settingsStore.setBaseUrl(server.baseUrl) }
            launch().use {
                waitFor("Update required")
                assertTrue(compose.onAllNodesWithText("Sign in to your account").fetchSemanticsNodes().isEmpty())
                shadowOf(backend.app.packageManager).setCanRequestPackageInstalls(true)
                compose.onNodeWithText("Update to 18", substring = true).performClick()
                waitFor("Finish install")
            }
        } finally {
            server.stop()
        }
    }

    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
