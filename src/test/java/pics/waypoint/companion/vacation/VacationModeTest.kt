/*
 * Runs Vacation Mode end to end under Robolectric. The settings helpers turn the mode on and off,
 * the service is built by hand from the start intent the app sent, and uploads run as WorkManager
 * work against the stub server. Each test gets a fresh WorkManager in @Before. Device.network and
 * Device.waitFor keep the simulated network up and advance main-looper time while polling.
 * Outcomes are read from the server (photo counts, presence), the settings store, the upload
 * ledger in the database and the shadow notification manager, with notices identified by their
 * ids.
 */
package pics.waypoint.companion.vacation

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.Backend
import pics.waypoint.companion.DeviceLibrary
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.service.VacationModeService
import pics.waypoint.companion.ui.settings.disableVacationMode
import pics.waypoint.companion.ui.settings.enableVacationMode
import pics.waypoint.companion.ui.settings.resumeAfterReason
import pics.waypoint.companion.ui.settings.setVacationEnd
import pics.waypoint.companion.ui.settings.signOutFlow
import pics.waypoint.companion.work.UploadScheduler

/** Vacation Mode's jobs as the settings helpers, the controller, the service and the workers join them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VacationModeTest {
    @get:Rule val backend = Backend()

    @Before fun freshWorkManager() = Device.freshWorkManager(app)
    private val app get() = backend.app
    private val c: AppContainer get() = backend.container
    /**
     * The shadow of the notification manager, used to look up posted notices by id.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Creates the trip on the server and stores it as the selected vacation. Later checks count
     * photos and presence on this trip's slug.
     */
    private suspend fun chooseTrip(name: String): VacationDto =
        c.repository.createVacation(name).getOrThrow().also { c.settingsStore.setSelectedVacation(it.slug, it.name) }

    /** Starts the service the way the system does for the intent that the controller sent (WorkManager starts its own too). */
    private fun startedService(): VacationModeService {
        // Skips other started-service intents and takes the first one aimed at
        // VacationModeService. If none is queued, the sequence stops at null and first throws.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == VacationModeService::class.java.name }
        // Starts the service with flags 0 and start id 1. get returns the instance so the tests
        // can call onTimeout and onDestroy on it directly.
        return Robolectric.buildService(VacationModeService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** The upload run has ended, its caption check included. */
    private fun uploadsDone() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.UPLOAD).get().all { it.state.isFinished }

    /**
     * Each call makes a fresh request to the server for the trip's photo list.
     */
    private fun photoCount(slug: String) = runBlocking { c.repository.photos(slug).getOrThrow().photos.size }

    @Test fun modeOnWatchesTheLibraryAndUploadsNewPhotosUntilTurnedOff() = runBlocking {
        Device.network(app, wifi = true)
        val trip = chooseTrip("Lisbon")
        // This photo's date is set an hour before the mode starts. The count staying at 1 after
        // the new photo arrives shows it was left out.
        DeviceLibrary.add(app, "IMG_0.jpg", DeviceLibrary.jpeg(), dateAddedSec = System.currentTimeMillis() / 1000 - 3600)
        enableVacationMode(c)
        val service = startedService()
        assertEquals("Watching for new camera photos",
            shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        // jpeg(38.7, -9.1) gives a photo with a location. It is added while the mode is on, so the
        // watcher is expected to upload it.
        DeviceLibrary.add(app, "IMG_1.jpg", DeviceLibrary.jpeg(38.7, -9.1))
        Device.waitFor(app, "the new photo on the trip") { photoCount(trip.slug) == 1 }
        // The server's count is not enough on its own: the local ledger must also show the row as
        // uploaded.
        Device.waitFor(app, "the ledger row uploaded") {
            runBlocking { c.db.uploadDao().uploadedCountForSlugFlow(trip.slug).first() } == 1
        }
        // The photo from before the mode started stays on the device.
        assertEquals(1, photoCount(trip.slug))

        disableVacationMode(c)
        assertFalse(c.settingsStore.flow.first().vacationModeOn)
        // Turning the mode off must stop the service and leave every periodic scan in a finished
        // state.
        assertEquals(VacationModeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.SCAN_PERIODIC).get().all { it.state.isFinished })
    }

    @Test fun syncNowUploadsWhatTheWatcherMissed() = runBlocking {
        Device.network(app, wifi = true)
        val trip = chooseTrip("Porto")
        // The mode's start is set 60 s in the past directly in the store, so no service is
        // started. syncNow alone has to find the photo added afterwards.
        c.settingsStore.setVacationMode(true, System.currentTimeMillis() / 1000 - 60)
        DeviceLibrary.add(app, "IMG_2.jpg", DeviceLibrary.jpeg())
        c.vacationMode.syncNow()
        Device.waitFor(app, "the synced photo") { photoCount(trip.slug) == 1 }
    }

    @Test fun autoOffEndsTheModeAndAPausedWatcherResumes() = runBlocking {
        chooseTrip("Sintra")
        enableVacationMode(c)
        startedService()
        // Sets the end 2 s from now. Device.waitFor advances main-looper time until the auto-off
        // clears the flag, after which modeEndAtSec reads 0.
        setVacationEnd(c, System.currentTimeMillis() / 1000 + 2)
        Device.waitFor(app, "the auto-off") { runBlocking { !c.settingsStore.flow.first().vacationModeOn } }
        assertEquals(0L, c.settingsStore.flow.first().modeEndAtSec)

        enableVacationMode(c)
        val service = startedService()
        // Stands in for the system ending the service's foreground time. The watcher must record a
        // nonzero pause time and post notice 1005.
        service.onTimeout(1, 0)
        assertTrue(c.settingsStore.flow.first().watcherPausedAtSec > 0)
        assertNotNull(notifications.getNotification(1005))
        // Resuming starts the service again, so another started intent is consumed. The pause time
        // returns to 0 and notice 1005 is gone.
        resumeAfterReason("watcher", c)
        startedService()
        assertEquals(0L, c.settingsStore.flow.first().watcherPausedAtSec)
        assertNull(notifications.getNotification(1005))
    }

    @Test fun liveLocationIsSharedWithTheTripWhileTheModeIsOnAndClearedWhenItEnds() = runBlocking {
        val trip = chooseTrip("Madeira")
        // Presence enabled, fine location granted and a GPS fix at 32.65, -16.9: the trip is
        // expected to list exactly that position.
        c.settingsStore.setPresenceEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 32.65; longitude = -16.9; accuracy = 12f; time = System.currentTimeMillis()
        })
        // Compares exactly against the literals set on the Location. Any change to the numbers on
        // the way would keep this false.
        fun shown() = runBlocking { c.repository.presence(trip.slug).getOrThrow() }.any { it.lat == 32.65 && it.lng == -16.9 }
        enableVacationMode(c)
        val service = startedService()
        assertEquals("Watching for new photos · sharing live location",
            shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        Device.waitFor(app, "my position on the trip") { shown() }
        assertTrue(shadowOf(lm).locationUpdateListeners.isNotEmpty())

        // Off: the system destroys the stopped service, and the trip forgets my position.
        disableVacationMode(c)
        // The service was built by hand, so its teardown is called directly. Clearing the shared
        // position is expected to follow from it.
        service.onDestroy()
        Device.waitFor(app, "my position cleared") { !shown() }

        enableVacationMode(c)
        startedService()
        Device.waitFor(app, "my position again") { shown() }
        // Sign-out must remove every location listener and end the session. Signing back in as
        // admin then shows the position no longer listed.
        signOutFlow(c) {}
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
        assertFalse(c.repository.isLoggedIn())
        c.repository.login(backend.baseUrl, Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD, "Robolectric").getOrThrow()
        assertFalse(shown())
    }

    @Test fun theCaptionLimitNoticeComesOncePerPeriod() = runBlocking {
        Device.network(app, wifi = true)
        // A non-admin user, whose monthly allowance is 100 captions.
        backend.createUser("ana@example.com", "password-123")
        c.repository.login(backend.baseUrl, "ana@example.com", "password-123", "Robolectric").getOrThrow()
        val trip = chooseTrip("Azores")
        // dateAddedSec = 1 puts this seed file long before the mode starts. The same file is
        // uploaded 98 times by hand to use up captions.
        val uri = DeviceLibrary.add(app, "IMG_3.jpg", DeviceLibrary.jpeg(), dateAddedSec = 1)
        // 98 of the 100 monthly captions used before the mode starts.
        repeat(98) { c.repository.upload(trip.slug, uri, "IMG_3.jpg", "seed-$it").getOrThrow() }
        // Turned on after seeding, so the 98 seeds count as captions already used this month.
        enableVacationMode(c)
        // Adds a photo, syncs and waits until both the server count and the whole upload run
        // (caption check included) are finished. Only then is the notice checked.
        fun upload(name: String, count: Int) {
            DeviceLibrary.add(app, name, DeviceLibrary.jpeg())
            c.vacationMode.syncNow()
            Device.waitFor(app, "the upload of $name") { photoCount(trip.slug) == count && uploadsDone() }
        }
        // One caption left is no notice; the last one used up is.
        upload("IMG_4.jpg", 99)
        // 98 seeds plus IMG_4 make 99 captions used, with 1 left, so no notice 1004 yet.
        assertNull(notifications.getNotification(1004))
        // IMG_5 uses the 100th caption, so notice 1004 must appear.
        upload("IMG_5.jpg", 100)
        Device.waitFor(app, "the caption-limit notice") { notifications.getNotification(1004) != null }
        assertEquals("This month's AI captions are used up; new photos upload without captions.",
            shadowOf(notifications.getNotification(1004)).contentText)
        val period = c.repository.captionQuota().getOrThrow().periodKey
        // The notified period is stored with the same periodKey the server reports, which ties the
        // notice to the current period.
        assertEquals(period, c.settingsStore.flow.first().captionLimitNotifiedPeriod)

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(1004)
        // IMG_6 is photo 101 in the same period. With notice 1004 cancelled, no new one may be
        // posted.
        upload("IMG_6.jpg", 101)
        assertNull(notifications.getNotification(1004))
    }
}
