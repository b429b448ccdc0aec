package pics.waypoint.companion.vacation

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.Backend
import pics.waypoint.companion.DeviceLibrary
import pics.waypoint.companion.service.VacationModeService
import pics.waypoint.companion.ui.settings.enableVacationMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VacationModeTest {
    @get:Rule val backend = Backend()

    @Test fun newPhotosUploadToTheChosenTrip() = runBlocking {
        val c = backend.container
        val trip = c.repository.createVacation("Lisbon").getOrThrow()
        c.settingsStore.setSelectedVacation(trip.slug, trip.name)
        c.settingsStore.setWifiOnly(false)
        enableVacationMode(c)
        val intent = shadowOf(backend.app).nextStartedService
        assertEquals(VacationModeService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(VacationModeService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isForegroundStopped.not())
        DeviceLibrary.add(backend.app, "IMG_1.jpg", DeviceLibrary.jpeg(38.7, -9.1))
        Device.waitFor(backend.app, "the upload") { runBlocking { c.repository.photos(trip.slug).getOrThrow().photos.size } == 1 }
    }
}
