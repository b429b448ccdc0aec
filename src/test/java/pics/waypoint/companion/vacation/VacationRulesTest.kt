/*
 * Checks the upload worker's gates and limits and the trip location reporter against a Backend
 * rule under Robolectric. Upload tests choose a trip, put ledger rows in the DAO for photos added
 * to the device library, run the unique upload work once through drain, and read the rows back.
 * Location tests grant permission, enable the shadow GPS provider, feed it fixes and read the
 * reported latitude from the server's presence list.
 */
package pics.waypoint.companion.vacation

import android.Manifest
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.Backend
import pics.waypoint.companion.DeviceLibrary
import pics.waypoint.companion.data.db.UploadItem
import pics.waypoint.companion.data.net.AdminUserPatch
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.work.UploadScheduler

/** The rules under Vacation Mode: UploadWorker's gates, storage-full pause and retry limit; the reporter's throttle. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VacationRulesTest {
    @get:Rule val backend = Backend()
    private val app get() = backend.app
    private val c get() = backend.container
    private val dao get() = c.db.uploadDao()

    @Before fun freshWorkManager() = Device.freshWorkManager(app)

    /**
     * Creates the trip on the server, makes it the selected upload target and turns Vacation Mode
     * on; getOrThrow fails the test on any server error.
     */
    private suspend fun chooseTrip(name: String): VacationDto =
        c.repository.createVacation(name).getOrThrow().also {
            c.settingsStore.setSelectedVacation(it.slug, it.name)
            c.settingsStore.setVacationMode(true, 1)
        }

    /** A photo in the library queued in the ledger as [source], with [attempts] made before. */
    private suspend fun queued(trip: VacationDto, source: String, bytes: ByteArray = DeviceLibrary.jpeg(), attempts: Int = 0): Long {
        val uri = DeviceLibrary.add(app, "IMG_$source.jpg", bytes)
        // The library id parsed from the uri keys the ledger row and is returned so the test can
        // find that row.
        val id = ContentUris.parseId(uri)
        dao.insertIfNew(UploadItem(id, uri.toString(), "IMG_$source.jpg", trip.slug, id, UploadItem.PENDING, attempts, null, 0, source))
        return id
    }

    /**
     * single() throws unless exactly one row matches, so each lookup also checks the row exists
     * once.
     */
    private fun row(trip: VacationDto, id: Long) = runBlocking { dao.itemsFor(trip.slug, listOf(id)).single() }

    /** Runs the upload queue once, to success or to a retry. */
    private fun drain(wifi: Boolean = true) {
        c.uploadScheduler.enqueueUpload()
        Device.waitFor(app, "the upload run", wifi) {
            // Done when each run of the unique work has finished or is queued again after at least
            // one attempt, that is a scheduled retry; an empty list passes at once, since all() on
            // no elements is true.
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.UPLOAD).get().all {
                it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0)
            }
        }
    }

    @Test fun autoRowsWaitForWifiAndChargingWhileManualRowsGoAnyway() = runBlocking {
        val trip = chooseTrip("Gates")
        val auto = queued(trip, UploadItem.SOURCE_AUTO)
        val manual = queued(trip, UploadItem.SOURCE_MANUAL)
        drain(wifi = false)
        assertEquals(UploadItem.UPLOADED, row(trip, manual).status)
        assertEquals(UploadItem.PENDING, row(trip, auto).status)

        c.settingsStore.setChargingOnly(true)
        val battery = shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
        battery.setIsCharging(false)
        // Charging-only holds the auto row while the shadow battery reports not charging, even on
        // wifi.
        drain(wifi = true)
        assertEquals(UploadItem.PENDING, row(trip, auto).status)
        battery.setIsCharging(true)
        drain(wifi = true)
        assertEquals(UploadItem.UPLOADED, row(trip, auto).status)
        // One attempt in all: the gated runs left it at 0 and the single upload made it 1.
        assertEquals(1, row(trip, auto).attempts)
    }

    @Test fun aFullVaultStopsTheBatchAndPausesAutoUploads() = runBlocking {
        backend.createUser("bo@example.com", "password-123")
        val bo = c.repository.adminUsers().getOrThrow().single { it.email == "bo@example.com" }
        // A 10-byte quota, set through the admin API, so none of bo's photos can fit.
        c.repository.patchAdminUser(AdminUserPatch(bo.id, quotaBytes = 10)).getOrThrow()
        c.repository.login(backend.baseUrl, "bo@example.com", "password-123", "Robolectric").getOrThrow()
        val trip = chooseTrip("Full")
        val first = queued(trip, UploadItem.SOURCE_AUTO)
        val second = queued(trip, UploadItem.SOURCE_AUTO)
        drain()
        assertEquals(UploadItem.FAILED, row(trip, first).status)
        assertTrue(row(trip, first).lastError!!.startsWith("Storage full"))
        // The batch stops at the first full-storage failure, so the second row is never tried.
        assertEquals(UploadItem.PENDING, row(trip, second).status)
        assertNotNull(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1003))

        // The cooldown holds auto rows even once there is room again.
        drain()
        assertEquals(1, row(trip, first).attempts)
        assertEquals(UploadItem.PENDING, row(trip, second).status)
    }

    @Test fun aRowThatKeepsFailingIsSkippedAtTheFifthAttempt() = runBlocking {
        val trip = chooseTrip("Broken")
        // Both photos are empty files; the test expects every upload of them to fail.
        val fresh = queued(trip, UploadItem.SOURCE_AUTO, ByteArray(0))
        val tired = queued(trip, UploadItem.SOURCE_MANUAL, ByteArray(0), attempts = 4)
        drain()
        assertEquals(UploadItem.FAILED to 1, row(trip, fresh).let { it.status to it.attempts })
        // The fresh row fails with attempts going from 0 to 1; the row queued with 4 reaches 5 and
        // is marked skipped instead of failed.
        assertEquals(UploadItem.SKIPPED to 5, row(trip, tired).let { it.status to it.attempts })
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(UploadScheduler.UPLOAD).get().any { it.state == WorkInfo.State.ENQUEUED })
    }

    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Longitude is fixed at 10.0, so the latitude alone tells which fix reached the server.
     */
    private fun at(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 10.0; time = System.currentTimeMillis() }

    /** A trip chosen with live location on and allowed; gives its reported latitude. */
    private suspend fun sharingLocation(): () -> Double? {
        val trip = chooseTrip("Presence")
        c.settingsStore.setPresenceEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // singleOrNull gives null while the trip has no presence entry, or more than one.
        return { runBlocking { c.repository.presence(trip.slug).getOrThrow() }.singleOrNull()?.lat }
    }

    @Test fun theReporterSendsAtMostOncePerMinuteUntilRestarted() = runBlocking {
        val reported = sharingLocation()

        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(1.0))
        c.tripLocation.start()
        Device.waitFor(app, "the first ping") { reported() == 1.0 }
        Thread.sleep(5_500) // past the server's own gap
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(2.0))
        c.tripLocation.nudge()
        shadowOf(lm).simulateLocation(at(3.0))
        Thread.sleep(1_000)
        // Neither the nudge with 2.0 nor the simulated fix 3.0 was sent within that second, so the
        // server still holds the first ping.
        assertEquals(1.0, reported())

        c.tripLocation.refresh()
        // After the restart the reporter sends again, and the expected value is the newest fix,
        // 3.0, not 2.0.
        Device.waitFor(app, "the ping after a restart") { reported() == 3.0 }
    }

    @Test fun aReportThatAStopCancelledDoesNotHoldBackTheNextStart() = runBlocking {
        val reported = sharingLocation()
        c.tripLocation.start()
        Device.waitFor(app, "the subscription") { shadowOf(lm).locationUpdateListeners.isNotEmpty() }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(4.0))
        // A busy device: every worker of the reporter's dispatcher is taken, so the report waits
        // to start and the stop cancels it first.
        val workers = maxOf(2, Runtime.getRuntime().availableProcessors())
        val taken = CountDownLatch(workers)
        val busy = List(workers) { launch(Dispatchers.Default) { taken.countDown(); Thread.sleep(500) } }
        // Blocks until each sleeper has started, so the nudge and stop below are issued while no
        // worker is free.
        taken.await()
        c.tripLocation.nudge()
        c.tripLocation.stop()
        busy.joinAll()
        c.tripLocation.start()
        Device.waitFor(app, "the ping after the stop") { reported() == 4.0 }
    }
}
