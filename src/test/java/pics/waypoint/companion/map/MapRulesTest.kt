/*
 * Tests the map's model builder and MapViewModel's rules for selection, sheet position and camera
 * commands, without drawing a map. The first test feeds tripMapModel hand-made PhotoDto values.
 * The other tests upload real EXIF-tagged photos to the Backend rule's server, load them through a
 * view model built on the app container's repository, and idle the main looper until loading ends.
 * State is read synchronously from vm.state after each call.
 */
package pics.waypoint.companion.map

import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pics.waypoint.companion.Backend
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.ui.browse.map.CameraCommand
import pics.waypoint.companion.ui.browse.map.MapSelection
import pics.waypoint.companion.ui.browse.map.MapViewModel
import pics.waypoint.companion.ui.browse.map.SheetAnchor
import pics.waypoint.companion.ui.browse.map.tripMapModel

@RunWith(RobolectricTestRunner::class)
class MapRulesTest {
    @get:Rule val backend = Backend()

    /**
     * Setting lng to lat means a photo is geotagged exactly when lat is non-null; the fixed
     * country shows up in place-based labels.
     */
    private fun photo(id: String, takenAt: String?, lat: Double? = 1.0, place: String? = null) =
        PhotoDto(id = id, takenAt = takenAt, thumb = "t/$id", medium = "m/$id", lat = lat, lng = lat, place = place, country = "Finland")

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each round so that work the
     * view model posted gets to run.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            // This calls Kotlin's stdlib check, not the parameter: a Boolean plus a message lambda
            // doesn't fit the () -> Boolean parameter, so overload resolution picks the library
            // function.
            check(System.currentTimeMillis() < end) { "condition not met" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun groupsPhotosByDayInTimeOrderUndatedLast() {
        val map = tripMapModel(
            listOf(
                photo("c", "2024-03-05T08:00:00Z", place = "Inari"),
                photo("u", null),
                photo("b", "2024-03-04T18:00:00Z", lat = null, place = "Rovaniemi"),
                photo("a", "2024-03-04T09:00:00Z", place = "Rovaniemi"),
                photo("x", "2024-03-04T12:00:00Z", place = "Levi"),
            ),
            mapOf("2024-03-05" to "Aurora camp"),
        )
        // Day keys come in ascending order, and undated photos form their own group at the end.
        assertEquals(listOf("2024-03-04", "2024-03-05", "undated"), map.days.map { it.dayKey })
        val first = map.days[0]
        // Within a day, photos are ordered by capture time, and the one without coordinates still
        // stays in the list.
        assertEquals(listOf("a", "x", "b"), first.photos.map { it.id })
        // geo keeps only the photos that have coordinates.
        assertEquals(listOf("a", "x"), first.geo.map { it.id })
        // With no saved label, the location label is built from the photos' place and the country.
        assertEquals("Rovaniemi, Finland", first.locationLabel)
        assertEquals("Mon 4 Mar", first.label)
        // A saved day label takes precedence over the places.
        assertEquals("Aurora camp", map.days[1].locationLabel)
        assertTrue(map.days[2].undated)
        // allGeo walks the days in order and skips photos without coordinates; an undated photo
        // with a location is still included.
        assertEquals(listOf("a", "x", "c", "u"), map.allGeo.map { it.id })
        assertTrue(map.days[0].colorArgb != map.days[1].colorArgb)
    }

    @Test fun selectionMovesBetweenTimelineMarkersSheetAndBackground() {
        val slug = backend.newTrip()
        backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        // ids lists the trip's photos in the server's order, which this test takes to be capture
        // order.
        val ids = backend.uploadPhoto(slug, 61.0, 26.0, "2024:03:05 10:00:00")
        val vm = MapViewModel(backend.container.repository)
        vm.load(slug)
        until { !vm.state.value.loading }
        with(vm.state.value) {
            // Right after loading, the camera is asked to frame the whole trip, and nothing is
            // selected.
            assertEquals(CameraCommand.FitTrip, cameraCommand)
            assertEquals(MapSelection.None, selection)
        }
        // Consumed here so that each later assertion sees only the command issued by the action
        // before it.
        vm.consumeCameraCommand()

        vm.onTimelineSelect("2024-03-05")
        with(vm.state.value) {
            // Choosing a day from the timeline selects that day's photo, opens the sheet to half
            // height, and frames the day.
            assertEquals(MapSelection.Photo("2024-03-05", ids[1]), selection)
            assertEquals(SheetAnchor.Half, sheet)
            assertEquals(CameraCommand.FitDay("2024-03-05"), cameraCommand)
        }
        // A marker tap keeps a sheet the user has already expanded, and flies to the photo's own
        // coordinates.
        vm.setSheetAnchor(SheetAnchor.Full)
        vm.onMarkerTap("2024-03-04", ids[0])
        with(vm.state.value) {
            assertEquals(MapSelection.Photo("2024-03-04", ids[0]), selection)
            assertEquals(SheetAnchor.Full, sheet)
            assertEquals(CameraCommand.FlyToPhoto(60.0, 25.0), cameraCommand)
        }
        // A marker no longer in the model changes nothing; the filmstrip selects by trip index.
        vm.onMarkerTap("2024-03-04", "gone")
        // Index 1 of the trip-wide geotagged list is the second day's photo.
        vm.selectGeoIndex(1)
        assertEquals(MapSelection.Photo("2024-03-05", ids[1]), vm.state.value.selection)
        // A tap on the map background clears the selection and drops the sheet back to Peek.
        vm.onMapBackgroundTap()
        assertEquals(MapSelection.None, vm.state.value.selection)
        assertEquals(SheetAnchor.Peek, vm.state.value.sheet)
    }

    /** A new trip with one geotagged photo, loaded into a map model: (slug, photo id, model). */
    private fun onePhotoLoaded(): Triple<String, String, MapViewModel> {
        val slug = backend.newTrip()
        val ids = backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        val vm = MapViewModel(backend.container.repository)
        vm.load(slug)
        until { !vm.state.value.loading }
        return Triple(slug, ids[0], vm)
    }

    @Test fun aHiddenPhotoStaysHiddenAfterItsDayIsRelabelled() {
        val (_, id, vm) = onePhotoLoaded()
        // The hidden flag set here must still be in place once the new label shows.
        vm.toggleHidden(id, true)
        vm.setDayLabel("2024-03-04", "Levi")
        until { vm.state.value.days.single().locationLabel == "Levi" }
        assertTrue(vm.state.value.allGeo.single().dto.hidden)
    }

    @Test fun failedHideIsUndone() {
        val (slug, id, vm) = onePhotoLoaded()
        // Deleting the photo on the server first makes the later hide request fail.
        runBlocking { backend.container.repository.bulkPhotos(slug, "delete", listOf(id)).getOrThrow() }

        vm.toggleHidden(id, true)
        // The hide shows immediately, before the server answers, and is rolled back once the
        // request fails.
        assertTrue(vm.state.value.allGeo.single().dto.hidden)
        until { !vm.state.value.allGeo.single().dto.hidden }
    }
}
