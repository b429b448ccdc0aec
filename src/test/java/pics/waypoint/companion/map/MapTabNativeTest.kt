/*
 * Drives the MapLibre map tab inside a bare ComponentActivity against the Backend rule's server.
 * It finds the real MapView in the view tree, reads its camera and rendered features, and taps
 * points by projecting coordinates to screen pixels. Through this it checks the timeline, the
 * sheet, the photo viewer, spider legs, day labels, hiding, live positions, and refreshes. The
 * rule chain sets up Backend first, then registers the test activity, then launches the Compose
 * rule, because the activity can only start once it is registered. The top-level helpers also
 * serve MapRulesTest.
 */
package pics.waypoint.companion.map

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pics.waypoint.companion.Backend
import pics.waypoint.companion.data.db.UploadItem
import pics.waypoint.companion.ui.browse.map.MapTabNative

/** Uploads a small JPEG with GPS and capture time in its EXIF, as the app's uploads do; returns the trip's photo ids. */
internal fun Backend.uploadPhoto(slug: String, lat: Double, lng: Double, taken: String): List<String> {
    val file = File.createTempFile("map", ".jpg")
    // Written with the JDK's encoder: Robolectric's native graphics (for Bitmap.compress) can abort
    // this host's JVM while they load ("JniConstants: Class not found: java/nio/FloatBuffer").
    val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = java.awt.Color(200, 120, 40); fillRect(0, 0, 64, 48) } }
    // Paints a solid 64x48 image so the file is a real JPEG before the EXIF is added.
    ImageIO.write(image, "jpg", file)
    // Rewrites the file in place, adding GPS and a capture time in EXIF's "yyyy:MM:dd HH:mm:ss"
    // form.
    ExifInterface(file).apply {
        setLatLong(lat, lng)
        setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken)
        saveAttributes()
    }
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", file.name, file.asRequestBody("image/jpeg".toMediaType())).build()
    // Uses the temp file's unique name as the idempotency key, so separate calls never collide.
    OkHttpClient().newCall(
        Request.Builder().url("$baseUrl/api/mobile/$slug/upload").post(body)
            .header("Authorization", "Bearer ${container.tokenStore.getToken()}")
            .header("Idempotency-Key", file.name).build(),
    ).execute().use { check(it.isSuccessful) { "upload failed: ${it.code}" } }
    // Returns every photo id of the trip in the server's order, not only the new one; callers
    // index into this list.
    return runBlocking { container.repository.photos(slug).getOrThrow().photos.map { it.id } }
}

internal fun Backend.newTrip(name: String = "Lapland") =
    runBlocking { container.repository.createVacation(name).getOrThrow().slug }

@RunWith(RobolectricTestRunner::class)
class MapTabNativeTest {
    private val backend = Backend()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The library manifests are not merged here, so the test activity is made known to the host.
    private val testActivity = object : ExternalResource() {
        override fun before() {
            val component = ComponentName(backend.app, ComponentActivity::class.java)
            // Registers the activity and gives it a launcher filter so the Compose rule's launch
            // can resolve it.
            shadowOf(backend.app.packageManager).addActivityIfNotPresent(component)
            shadowOf(backend.app.packageManager).addIntentFilterForActivity(
                component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    /**
     * Order matters: Backend must exist before the registration can use its app, and the
     * registration must happen before the activity launches.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(testActivity).around(compose)

    private fun show(slug: String) = compose.setContent { MapTabNative(backend.container, slug, editable = true) }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun withMap(block: (MapLibreMap, MapView) -> Unit) {
        // Depth-first search of the view tree for the first MapView; it returns null when there is
        // none, and the !! below turns that into a failure.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // waitForIdle lets a deferred getMapAsync callback run before withMap returns, so values
        // that block writes to outer variables are set by then.
        compose.runOnUiThread { find(compose.activity.window.decorView)!!.let { view -> view.getMapAsync { block(it, view) } } }
        compose.waitForIdle()
    }

    /** A finger tap on the map view where the point is drawn, once the camera has framed the trip. */
    private fun tapMap(lat: Double, lng: Double) {
        // A zoom above 0 is taken as the sign that the camera has framed the trip; projecting
        // earlier would give pixels for a different view.
        compose.waitUntil(10_000) { var zoom = 0.0; withMap { m, _ -> zoom = m.cameraPosition.zoom }; zoom > 0 }
        tapMapNow(lat, lng)
    }

    private fun tapMapNow(lat: Double, lng: Double) = withMap { map, view ->
        val p: PointF = map.projection.toScreenLocation(LatLng(lat, lng))
        // A down and an up at the same instant and pixel make a tap, dispatched straight to the
        // MapView rather than through Compose.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, it, p.x, p.y, 0))
        }
    }

    /**
     * Returns the ids of features in the named style layer within 2 pixels of the point, or an
     * empty list when nothing is drawn there.
     */
    private fun renderedAt(lat: Double, lng: Double, layer: String): List<String> {
        var ids = emptyList<String>()
        withMap { map, _ ->
            val p = map.projection.toScreenLocation(LatLng(lat, lng))
            ids = map.queryRenderedFeatures(android.graphics.RectF(p.x - 2, p.y - 2, p.x + 2, p.y + 2), layer)
                .mapNotNull { it.getStringProperty("id") }
        }
        return ids
    }

    @Test fun photosByDayTimelineMarkerAndBack() {
        val slug = backend.newTrip()
        backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        val ids = backend.uploadPhoto(slug, 60.5, 25.5, "2024:03:05 09:00:00")
        show(slug)
        waitForText("Mon 4 Mar")
        compose.onNodeWithText("Tue 5 Mar").assertExists()
        compose.onNodeWithText("2 photos on the map").assertExists()
        // Only the first photo is drawn at its own point in the wp-photos layer.
        assertEquals(listOf(ids[0]), renderedAt(60.0, 25.0, "wp-photos"))

        // The timeline selects the day and moves the camera to it.
        compose.onNodeWithText("Tue 5 Mar").performClick()
        waitForText("2 / 2")
        // The camera centre has moved to the selected day's photo.
        withMap { map, _ -> assertEquals(60.5, map.cameraPosition.target!!.latitude, 1e-6) }

        tapMap(60.0, 25.0)
        waitForText("1 / 2")
        compose.onNodeWithText("Day 1").assertExists()
        // The sheet's photo opens in the Lightbox, which closes back to the map. Zoomed in, a
        // section arrow still leaves the next day's photo free to swipe.
        compose.onNodeWithContentDescription("Photo 1").performClick()
        compose.onNode(isDialog()).performTouchInput {
            pinch(center - Offset(10f, 0f), center - Offset(300f, 0f), center + Offset(10f, 0f), center + Offset(300f, 0f))
        }
        compose.onNodeWithContentDescription("Next section").performClick()
        waitForText("2 / 2")
        // A swipe right leaves the "2 / 2" photo, and the counter disappearing confirms the swipe
        // was not swallowed by the zoom.
        compose.onNode(isDialog()).performTouchInput { swipeRight() }
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("2 / 2")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithContentDescription("Close").assertDoesNotExist()
        // Swiping the filmstrip selects the next photo.
        compose.onNodeWithContentDescription("Photo 1").performTouchInput { swipeLeft() }
        waitForText("2 / 2")

        // Back clears the selection, which returns the header to its photo count.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("2 photos on the map")
        tapMap(60.5, 25.5)
        waitForText("2 / 2")
        // An empty spot of the map clears the selection too.
        tapMap(10.0, 10.0)
        waitForText("2 photos on the map")
    }

    /**
     * Two photos at the same coordinates are spread apart when tapped, each leaf carrying its
     * photo's id.
     */
    @Test fun markersOnOneSpotSpreadOnSpiderLegs() {
        val slug = backend.newTrip()
        backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        val ids = backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 11:00:00")
        show(slug)
        waitForText("2 photos on the map")
        tapMap(60.0, 25.0)
        var leaves = emptyList<org.maplibre.geojson.Feature>()
        // Searches the whole view because spreading draws the leaves away from the shared point.
        withMap { map, view ->
            leaves = map.queryRenderedFeatures(android.graphics.RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()), "wp-spider")
        }
        assertEquals(ids.toSet(), leaves.mapNotNull { it.getStringProperty("id") }.toSet())
        // Taps the second leaf where it is drawn, not at the photo's real position.
        val second = leaves.first { it.getStringProperty("id") == ids[1] }.geometry() as org.maplibre.geojson.Point
        tapMap(second.latitude(), second.longitude())
        waitForText("2 / 2")
    }

    @Test fun renameDayAndResetToAuto() {
        val slug = backend.newTrip()
        backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        show(slug)
        waitForText("Mon 4 Mar")
        compose.onNodeWithText("Mon 4 Mar").performTouchInput { longClick() }
        compose.onNodeWithText("Label").performTextInput("Rovaniemi")
        compose.onNodeWithText("Save").performClick()
        waitForText("Rovaniemi")
        // The label is stored on the server under the day key.
        assertEquals(mapOf("2024-03-04" to "Rovaniemi"), runBlocking { backend.container.repository.photos(slug).getOrThrow().dayLabels })

        compose.onNodeWithText("Mon 4 Mar").performTouchInput { longClick() }
        compose.onNodeWithText("Reset to auto").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Rovaniemi")).fetchSemanticsNodes().isEmpty() }
        // Resetting removes the day's entry entirely rather than storing an empty label.
        assertEquals(emptyMap<String, String>(), runBlocking { backend.container.repository.photos(slug).getOrThrow().dayLabels })
    }

    @Test fun adminHidesAndUnhidesAPhoto() {
        val slug = backend.newTrip()
        val ids = backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        show(slug)
        waitForText("1 photo on the map")
        tapMap(60.0, 25.0)
        waitForText("1 / 1")
        compose.onNodeWithContentDescription("Hide photo").performClick()
        // The toggle flips at once, while the server confirms the change asynchronously; the next
        // line polls for up to 20 seconds.
        compose.onNodeWithContentDescription("Unhide photo").assertExists()
        compose.waitUntil(20_000) { runBlocking { backend.container.repository.photos(slug).getOrThrow().photos.single().hidden } }
        compose.onNodeWithContentDescription("Unhide photo").performClick()
        compose.waitForIdle()
        compose.waitUntil(20_000) { runBlocking { !backend.container.repository.photos(slug).getOrThrow().photos.single { it.id == ids[0] }.hidden } }
        compose.onNodeWithContentDescription("Hide photo").assertExists()
    }

    @Test fun companionsLivePositions() {
        val slug = backend.newTrip()
        // Reports a live position for the signed-in account, which must then appear in the
        // wp-presence layer.
        runBlocking { backend.container.repository.reportPresence(slug, 61.5, 24.5, 10.0).getOrThrow() }
        show(slug)
        compose.waitUntil(10_000) { renderedAt(61.5, 24.5, "wp-presence").isNotEmpty() }
    }

    @Test fun refreshesAfterUploadsLandAndOnResume() {
        val slug = backend.newTrip()
        backend.uploadPhoto(slug, 60.0, 25.0, "2024:03:04 10:00:00")
        show(slug)
        waitForText("1 photo on the map")

        // An upload of this trip lands in the ledger: the map refreshes a few seconds later.
        backend.uploadPhoto(slug, 60.2, 25.2, "2024:03:04 12:00:00")
        // The tab reacts to an UPLOADED ledger row for this trip; the upload itself went straight
        // to the server.
        runBlocking {
            backend.container.db.uploadDao().upsert(
                UploadItem(1, "content://media/1", "a.jpg", slug, 0, UploadItem.UPLOADED, updatedAtMs = System.currentTimeMillis()),
            )
        }
        compose.waitForIdle()
        // Advances the main looper's clock by 5 seconds so the delayed refresh runs without real
        // waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitForText("2 photos on the map")

        backend.uploadPhoto(slug, 60.4, 25.4, "2024:03:05 12:00:00")
        // Dropping to STARTED and back to RESUMED replays a resume, which must reload the photos.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("3 photos on the map")
    }
}
