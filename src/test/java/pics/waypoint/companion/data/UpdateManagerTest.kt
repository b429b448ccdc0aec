/*
 * Exercises UpdateManager against the APK a Backend offers as version 18. A verified download ends
 * in AwaitingInstall and starts an install intent. A size or checksum mismatch ends in Failed and
 * starts nothing.
 */
package pics.waypoint.companion.data

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pics.waypoint.companion.Backend

/** The in-app update against the stub server's APK: installed only when its size and SHA-256 match. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * Starts signed out and advertises version 18, newer than this build, so there is an update to
     * fetch.
     */
    @get:Rule val backend = Backend(signedIn = false, latestVersionCode = 18)
    private val app get() = backend.app
    /**
     * A getter, so each use asks the server anew for its version info.
     */
    private val info get() = runBlocking { app.container.apiClient.api(backend.baseUrl).appVersion() }

    @Test fun handsAVerifiedDownloadToTheInstaller() = runBlocking {
        val manager = UpdateManager(app)
        manager.downloadAndInstall(info)
        assertEquals(UpdateManager.State.AwaitingInstall, manager.state.value)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over through a content URI from the app's FileProvider authority.
        assertEquals("pics.waypoint.companion.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun refusesADownloadWhoseSizeOrChecksumDiffers() = runBlocking {
        // Two bad descriptors: a replaced checksum, and a size one byte larger than the real file.
        for (wrong in listOf(info.copy(apkSha256 = "0".repeat(64)), info.copy(apkSizeBytes = info.apkSizeBytes + 1))) {
            val manager = UpdateManager(app)
            manager.downloadAndInstall(wrong)
            assertTrue(manager.state.value is UpdateManager.State.Failed)
            // No activity was started, so no install was offered.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
