/*
 * Drives the trip browser end to end under Robolectric. Each test seeds trips, photos, members or
 * device images through the Backend rule and the TripFixture helpers, then sets BrowseScreen as
 * content. It then acts on semantics nodes and checks both what the screen shows and what the
 * server now holds. The screen loads asynchronously, so every step waits by polling for text with
 * a 15-second ceiling rather than assuming one frame is enough.
 */
package pics.waypoint.companion.browse

import android.Manifest
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pics.waypoint.companion.Backend
import pics.waypoint.companion.DeviceLibrary
import pics.waypoint.companion.vacation.Device
import pics.waypoint.companion.ui.browse.BrowseScreen

/** One test per job of the trip browser, through BrowseScreen as WaypointNav calls it, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BrowseScreenTest {
    /**
     * hostComposeActivity must run before the compose rule launches its host activity. Kotlin runs
     * init blocks and property initializers in declaration order, so this block has to stay above
     * the rule field.
     */
    init { hostComposeActivity() }
    private val backend = Backend()
    private val rule = createComposeRule()
    /**
     * The outer rule starts first and finishes last, so the backend and its container exist before
     * any content is set and outlive the composition.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * Declared as a getter, so each use reads whatever container the backend holds at that moment.
     */
    private val repo get() = backend.container.repository
    /**
     * This counts matches instead of using onNodeWithText, so it never throws when the text is
     * absent or appears on several nodes.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws once the 15 seconds pass, which fails the test with a timeout.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { shows(text) }
    /**
     * Every node with a long-click action counts. The manage test relies on the photo tiles being
     * the only such nodes, as in waiting for exactly 2 after two uploads.
     */
    private val tiles get() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))

    @Test fun opensATripWithItsStatsAndTabs() {
        val trip = backend.newTrip("Lisbon")
        backend.uploadPhoto(trip.slug)
        backend.uploadPhoto(trip.slug)
        var back = false
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = { back = true }) }
        waitFor("Lisbon")
        // Two uploads above make the count 2. The substring match finds it inside a longer label.
        rule.onNodeWithText("2 photos", substring = true).assertExists()
        listOf("Map", "Gallery", "Manage", "Upload").forEach { rule.onNodeWithText(it).assertExists() }
        // The Back button must invoke the onBack lambda, which flips the local flag checked next.
        rule.onNodeWithContentDescription("Back").performClick()
        assertTrue(back)
    }

    @Test fun retriesATripThatFailedToLoad() {
        // No trip exists yet, so loading the slug "rome" must fail. Creating "Rome" afterwards
        // yields that slug, as "Lima" becomes "lima" in HomeRulesTest.
        rule.setContent { BrowseScreen(backend.container, "rome", onBack = {}) }
        waitFor("Couldn't load trip")
        backend.newTrip("Rome")
        rule.onNodeWithContentDescription("Retry").performClick()
        waitFor("Rome")
    }

    @Test fun galleryByMonthRefreshesAndOpensTheLightbox() {
        val trip = backend.newTrip("Japan")
        // The taken-at strings use the "yyyy:MM:dd HH:mm:ss" layout. They put the two photos in
        // different months, so the gallery shows two month headers.
        backend.uploadPhoto(trip.slug, "2024:03:05 10:00:00")
        backend.uploadPhoto(trip.slug, "2024:04:02 09:00:00")
        // The names assume backend.photos lists the March photo first. The captions set next tell
        // the two apart inside the lightbox.
        val (march, april) = backend.photos(trip.slug)
        runBlocking {
            repo.patchPhoto(trip.slug, march.id, description = "Temple").getOrThrow()
            repo.patchPhoto(trip.slug, april.id, description = "Cherry blossoms").getOrThrow()
        }
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}) }
        waitFor("Gallery")
        rule.onNodeWithText("Gallery").performClick()
        waitFor("APRIL 2024")
        rule.onNodeWithText("MARCH 2024").assertExists()

        // This photo is uploaded after the screen has loaded, so only a refresh can bring the MAY
        // 2024 header in.
        backend.uploadPhoto(trip.slug, "2024:05:20 12:00:00")
        val grid = rule.onNode(hasScrollToIndexAction())
        // A downward swipe on the grid is the pull-to-refresh gesture.
        grid.performTouchInput { swipeDown() }
        // performScrollToNode throws until a node with that text exists. Wrapping it in
        // runCatching turns it into a poll that also scrolls the header into view.
        rule.waitUntil(15_000) { runCatching { grid.performScrollToNode(hasText("MAY 2024")) }.isSuccess }
        // Scrolling back to index 0 makes the first clickable node in the grid the first photo
        // tile again.
        grid.performScrollToIndex(0)

        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollToIndexAction()))[0].performClick()
        // "1 / 3" together with the Temple description below shows the lightbox opened on the
        // March photo, the first of three.
        waitFor("1 / 3")
        // The lightbox uses the caption as the photo's content description, so the node can be
        // found by caption.
        rule.onNodeWithContentDescription("Temple").performTouchInput { swipeLeft() }
        waitFor("2 / 3")
        rule.onNodeWithText("Cherry blossoms").assertExists()
        // Zoomed in, a swipe pans the photo instead of turning the page.
        rule.onNodeWithContentDescription("Cherry blossoms").performTouchInput {
                // Each finger starts 10 px from the centre and ends 300 px from it. The gap widens
                // from 20 to 600 px, which is a zoom-in.
                pinch(center - Offset(10f, 0f), center - Offset(300f, 0f), center + Offset(10f, 0f), center + Offset(300f, 0f))
                swipeRight()
            }
        rule.waitForIdle()
        // The counter is still 2 / 3, so the swipe panned the image instead of turning the page.
        rule.onNodeWithText("2 / 3").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        // The lightbox has closed once its counter is gone.
        rule.waitUntil(15_000) { !shows("2 / 3") }
    }

    @Test fun aPhotoLinkOpensThatPhoto() {
        val trip = backend.newTrip("Crete")
        backend.uploadPhoto(trip.slug, "2024:03:05 10:00:00")
        backend.uploadPhoto(trip.slug, "2024:04:02 09:00:00")
        // The second of two photos, so a correct open shows "2 / 2".
        val april = backend.photos(trip.slug).last()
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}, initialPhotoId = april.id) }
        waitFor("2 / 2")
    }

    @Test fun managesCaptionsHiddenFlagsAndBulkActions() {
        val trip = backend.newTrip("Peru")
        backend.uploadPhoto(trip.slug)
        backend.uploadPhoto(trip.slug)
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}) }
        waitFor("Manage")
        rule.onNodeWithText("Manage").performClick()
        // Waiting for exactly two tiles means both uploads are in the manage grid before anything
        // is tapped.
        rule.waitUntil(15_000) { tiles.fetchSemanticsNodes().size == 2 }

        // Tapping a tile opens its editor, with the Caption field and the hidden switch.
        tiles[0].performClick()
        rule.onNodeWithText("Caption").performTextInput("Machu Picchu")
        // onNode demands exactly one toggleable node, so the editor's hidden switch must be the
        // only one on screen.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Save").performClick()
        // Success is checked on the server: one photo must carry both the caption and the hidden
        // flag.
        rule.waitUntil(15_000) { backend.photos(trip.slug).any { it.description == "Machu Picchu" && it.hidden } }

        // The long-press starts a selection, and the tap adds the second tile. Show must clear the
        // hidden flag set above, so the wait ends when no photo is hidden.
        tiles[0].performTouchInput { longClick() }
        tiles[1].performClick()
        rule.onNodeWithText("Show").performClick()
        rule.waitUntil(15_000) { backend.photos(trip.slug).none { it.hidden } }

        tiles[0].performTouchInput { longClick() }
        // The bar's buttons stay off until the app has the last bulk action's answer.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText("Delete").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Delete").performClick()
        // Two nodes now read Delete: the bar's button and the confirmation's. onLast takes the
        // later one in tree order, the confirmation.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        // One of the two photos is gone from the server.
        rule.waitUntil(15_000) { backend.photos(trip.slug).size == 1 }
    }

    @Test fun deletesTheTripToTrashByItsId() {
        val trip = backend.newTrip("Oslo")
        backend.uploadPhoto(trip.slug)
        var trashed: Pair<String, String>? = null
        // onTrashed receives the trip's id and name, and the test keeps them as a pair.
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}, onTrashed = { id, name -> trashed = id to name }) }
        waitFor("Oslo")
        rule.onNodeWithText("Manage").performClick()
        rule.onNodeWithText("Delete trip").performClick()
        rule.onNodeWithText("Move to Trash").performClick()
        // The main looper is idled on every poll so that the toast posted to it is actually shown
        // before ShadowToast is read.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); trashed != null && ShadowToast.getTextOfLatestToast() != null }
        // The callback carries the trip's id, not its slug.
        assertEquals(trip.id to "Oslo", trashed)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Moved to Trash — 1 photo."))
        // Home's Undo restores it by that id.
        runBlocking { repo.restoreTrip(trashed!!.first).getOrThrow() }
        // The header loads again only if the restore brought the trip back.
        assertTrue(runBlocking { repo.vacationHeader(trip.slug) }.isSuccess)
    }

    @Test fun invitesRevokesAndRemovesMembers() {
        val trip = backend.newTrip("Rio")
        // joinAs leaves the app signed in as bob, so the admin signs back in to manage members.
        backend.joinAs("bob@example.com", "uploader", trip.slug)
        backend.signIn(Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD)
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}) }
        waitFor("Rio")
        rule.onNodeWithText("Manage").performClick()
        rule.onNodeWithText("Members").performClick()
        waitFor("bob@example.com")

        rule.onNodeWithText("Email").performTextInput("carol@example.com")
        rule.onNodeWithText("Viewer").performClick()
        rule.onNodeWithText("Invite").performClick()
        // The Revoke button appears only once the pending invite is listed.
        waitFor("Revoke")
        // single fails unless there is exactly one pending invite.
        val invite = runBlocking { repo.listInvites(trip.slug).getOrThrow() }.invites.single { it.status == "pending" }
        // The Viewer choice reaches the server as the lowercase role "viewer".
        assertEquals("carol@example.com" to "viewer", invite.email to invite.role)

        // The row may sit below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("Revoke").performScrollTo().performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.waitUntil(15_000) { !shows("carol@example.com") }

        rule.onNodeWithText("Remove").performScrollTo().performClick()
        rule.onNodeWithText("Confirm").performClick()
        rule.waitUntil(15_000) { !shows("bob@example.com") }
        // Beyond the screen, the server's member list must no longer hold bob.
        assertTrue(runBlocking { repo.listInvites(trip.slug).getOrThrow() }.members.none { it.email == "bob@example.com" })
    }

    @Test fun uploadsPhotosPickedFromTheDeviceLibrary() {
        val app = backend.app
        Device.freshWorkManager(app)
        // Without this permission the picker could not read the images added to the device
        // library.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        DeviceLibrary.add(app, "IMG_1.jpg", DeviceLibrary.jpeg())
        DeviceLibrary.add(app, "IMG_2.jpg", DeviceLibrary.jpeg())
        val trip = backend.newTrip("Bali")
        rule.setContent { BrowseScreen(backend.container, trip.slug, onBack = {}) }
        waitFor("Upload")
        rule.onNodeWithText("Upload").performClick()
        // The picker is ready once the tile for IMG_2, the last image added, exists.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("IMG_2.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("IMG_1.jpg").performClick()
        rule.onNodeWithContentDescription("IMG_2.jpg").performClick()
        // The tab also reads Upload, so the Button role picks the picker's own action.
        rule.onNode(hasText("Upload") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // The stub's quota still allows AI captions, so the question comes first.
        waitFor("Use AI captioning?")
        // Limiting the match to nodes inside a dialog picks the dialog's Upload over the button
        // behind it.
        rule.onNode(hasText("Upload") and hasAnyAncestor(isDialog())).performClick()
        // Device.waitFor polls until the server holds both photos.
        Device.waitFor(app, "the uploads") { backend.photos(trip.slug).size == 2 }
        waitFor("Uploaded 2 of 2")
    }
}
