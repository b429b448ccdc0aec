/*
 * Checks ApiClient and repository rules against the shared Backend or against a throwaway
 * StubServer with its own version limits. UpdateGate is a process-wide holder, so an @After hook
 * clears it between tests. The version tests read the gate's required and available values after
 * each call.
 */
package pics.waypoint.companion.data

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.data.net.WaypointHttpException
import waypoint.stub.StubServer

/** The client's rules against the stub server: the bearer's host, the version gate, the sign-in state. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Here Backend is a plain rule. The first and last tests show it starts signed in as the
     * admin.
     */
    @get:Rule val backend = Backend()
    private val repository get() = backend.container.repository

    /**
     * UpdateGate is process-wide, so without this reset a required or offered update would carry
     * into the next test.
     */
    @After fun openGate() {
        UpdateGate.clear()
        UpdateGate.setAvailable(null)
    }

    /** A server demanding [min] and offering [latest]; this build is BuildConfig.VERSION_CODE = 17. */
    private fun <T> withServer(min: Int = 0, latest: Int = 0, block: (StubServer) -> T): T {
        // The server is stopped in finally, even when the block throws.
        val server = StubServer.start(adminEmail = "a@example.com", adminPassword = "pass-1234", minVersionCode = min, latestVersionCode = latest)
        return try { block(server) } finally { server.stop() }
    }

    @Test fun theBearerGoesOnlyToTheSignedInHost() = runBlocking {
        val api = backend.container.apiClient
        assertEquals(Backend.ADMIN_EMAIL, api.api(backend.baseUrl).me().user.email)
        // Same server and port under another hostname. The token is withheld there, so the server
        // answers 401.
        val sameServerOtherHost = backend.baseUrl.replace("127.0.0.1", "localhost")
        val refused = runCatching { api.api(sameServerOtherHost).me() }.exceptionOrNull()
        assertEquals(401, (refused as WaypointHttpException).code)
    }

    @Test fun a426BlocksTheAppThroughTheGate() = withServer(min = 18) { server ->
        val failed = runBlocking { repository.login(server.baseUrl, "a@example.com", "pass-1234", "test") }
        // Min version 18 is above this build's 17, so sign-in fails with 426.
        assertEquals(426, (failed.exceptionOrNull() as WaypointHttpException).code)
        // The gate's download link must point at the server that demanded the update.
        assertTrue(UpdateGate.required.value!!.full!!.downloadUrl.startsWith(server.baseUrl))
    }

    @Test fun checkAppVersionBlocksBelowTheMinimumAndOffersOnlyANewerBuild() {
        // Each call starts a fresh server and points the settings at it before checking the
        // version.
        fun check(min: Int, latest: Int) = withServer(min, latest) { server ->
            runBlocking {
                backend.container.settingsStore.setBaseUrl(server.baseUrl)
                repository.checkAppVersion().getOrThrow()
            }
        }
        // Min 18 > 17 blocks. Latest 18 is then not also offered as available.
        check(min = 18, latest = 18)
        assertNotNull(UpdateGate.required.value)
        assertNull(UpdateGate.available.value)
        // Min 0 clears the block, and latest 18 > 17 is offered.
        check(min = 0, latest = 18)
        assertNull(UpdateGate.required.value)
        assertEquals(18, UpdateGate.available.value!!.latestVersionCode)
        // Latest 17 equals this build, so nothing is offered and the earlier offer is cleared.
        check(min = 0, latest = 17)
        assertNull(UpdateGate.available.value)
    }

    @Test fun aBlankTokenCountsAsSignedOut() {
        val tokens = backend.container.tokenStore
        assertTrue(tokens.isLoggedIn())
        // A whitespace-only token must count as signed out, just like no token.
        tokens.setToken("  ")
        assertFalse(tokens.isLoggedIn())
    }
}
