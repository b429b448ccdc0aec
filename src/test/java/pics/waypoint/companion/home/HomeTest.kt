/*
 * Drives the Home screen end to end through MainActivity against the Backend rule's server. It
 * covers the trip list, creating a trip, choosing a cover, sharing and revoking a link, approving
 * a share request, and removing a trip shared by another account. Each test seeds server state
 * through the same repository the app uses, then pulls to refresh and waits for text, because the
 * screen loads asynchronously. The top-level helpers below are internal so other test files can
 * reuse them; SearchScreenTest uses blocking and upload.
 */
package pics.waypoint.companion.home

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.data.net.WaypointRepository

/** Home's jobs from MainActivity (signed in, so WaypointNav lands on home) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Order matters here: the outer rule wraps the inner one, so Backend's setup runs before
     * MainActivity launches and its teardown runs after the activity closes. Reversing the two
     * would launch the activity before Backend's setup has run.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * This is read on each use, so it resolves while the test runs rather than when the class is
     * constructed, which happens before any rule has started.
     */
    private val repo get() = backend.container.repository

    /**
     * A trip created behind the screen's back shows up after a pull to refresh, together with its
     * visibility badge.
     */
    @Test fun listsMyTripsAndRefreshes() {
        rule.waitForText("No trips yet. Tap + to create your first one.")
        blocking { repo.createVacation("Lisbon").getOrThrow() }
        rule.refresh()
        rule.waitForText("Lisbon")
        rule.onNodeWithText("PRIVATE").assertExists()
    }

    /**
     * The first Create, with an empty name, must surface the server's validation message; the name
     * field is still there afterwards for the second try.
     */
    @Test fun createsATripAndShowsTheServersError() {
        rule.onNodeWithContentDescription("New trip").performClick()
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("The trip needs a name.")
        rule.onNodeWithText("Trip name").performTextInput("Kyoto")
        rule.onNodeWithText("Create").performClick()
        rule.waitForText("Kyoto")
        // Exactly one trip on the server proves that the rejected first attempt created nothing.
        assertEquals(listOf("Kyoto"), blocking { repo.vacations().getOrThrow().vacations.map { it.name } })
    }

    @Test fun setsACoverFromTheTripsPhotos() {
        val trip = blocking { repo.createVacation("Alps").getOrThrow() }
        val photoId = backend.upload(trip)
        rule.refresh()
        rule.waitForText("Alps")
        // A long press on the trip opens the cover chooser.
        rule.onNodeWithText("Alps").performTouchInput { longClick() }
        rule.waitForText("Choose a cover photo")
        // The chooser's thumbnails load asynchronously, so the test waits until at least one cell
        // exists before clicking.
        rule.waitUntil(15_000) { rule.onAllNodes(coverCell).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(coverCell).performClick()
        // The dialog closing is taken as the sign that the choice went through, and only then is
        // the server queried.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Choose a cover photo")).fetchSemanticsNodes().isEmpty() }
        val cover = blocking { repo.vacations().getOrThrow().vacations.single().cover }
        // The cover only has to contain the uploaded photo's id; orEmpty makes a null cover fail
        // the assertion rather than throw.
        assertTrue(cover.orEmpty().contains(photoId))
    }

    @Test fun sharesATripWithALinkThenRevokesIt() {
        blocking { repo.createVacation("Rome").getOrThrow() }
        rule.refresh()
        rule.waitForText("Rome")
        rule.onNodeWithContentDescription("Share Rome").performClick()
        rule.waitForText("Share this trip")
        rule.onNodeWithText("Label (optional)").performTextInput("Family")
        rule.onNodeWithText("7 days").performClick()
        // The button can sit below the visible part of the sheet, so the test scrolls to it before
        // clicking.
        rule.onNode(hasText("Create link")).performScrollTo().performClick()
        rule.waitForText("Link ready")
        rule.onNodeWithText("Copy").performClick()
        // Reads back what Copy placed on the system clipboard; the !! operators turn a missing
        // service or an empty clip into a test failure.
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("${backend.baseUrl}/s/"))
        rule.waitForText("Family")
        rule.onNode(hasText("Revoke")).performScrollTo().performClick()
        // Revoking takes two taps: the first arms a "Tap to revoke" confirmation, and the second
        // tap presses it.
        rule.onNode(hasText("Tap to revoke")).performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Revoked", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Relies on the slug of a trip named this way being the lowercased name.
        assertEquals("revoked", blocking { repo.listShares("rome").getOrThrow().single().state })
    }

    /**
     * A second account joins through an uploader invite and requests a whole-trip link; the
     * signed-in owner then approves that request from the share sheet.
     */
    @Test fun ownerApprovesARequestedWholeTripLink() {
        val trip = blocking { repo.createVacation("Oslo").getOrThrow() }
        backend.createUser("bob@example.com")
        // The invite token passed to acceptInvite is the last path segment of the invite link.
        blocking { repo.createInvite(trip.slug, "bob@example.com", "uploader").getOrThrow() }.link.let { link ->
            backend.asUser("bob@example.com") {
                acceptInvite(link.substringAfterLast('/')).getOrThrow()
                createShare(trip.slug, "For mum", "trip", "7d").getOrThrow()
            }
        }
        rule.refresh()
        rule.waitForText("Oslo")
        rule.onNodeWithContentDescription("Share Oslo").performClick()
        rule.waitForText("Share requests")
        rule.onNodeWithText("Approve").performClick()
        // Polls the server rather than the screen until the trip's single share becomes active.
        rule.waitUntil(15_000) { blocking { repo.listShares(trip.slug).getOrThrow().single().state } == "active" }
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Share requests")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun opensAPinSharedTripInTheBrowserAndRemovesIt() {
        backend.createUser("bob@example.com")
        backend.asUser("bob@example.com") {
            val trip = createVacation("Bob's Peru").getOrThrow()
            // A PIN-protected link from the other account, addressed to the admin's email, is what
            // makes the trip appear in the admin's shared list.
            createShare(trip.slug, null, "trip", "30d", pin = "1234", email = Backend.ADMIN_EMAIL).getOrThrow()
        }
        rule.refresh()
        rule.waitForText("Bob's Peru")
        rule.onNodeWithText("Shared by bob", substring = true).assertExists()
        rule.onNodeWithText("Bob's Peru").performClick()
        // Tapping a trip shared by someone else opens it as a browser view intent; Robolectric
        // records the started intent instead of running it.
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!.startsWith("${backend.baseUrl}/s/"))
        rule.onNodeWithContentDescription("Remove Bob's Peru").performClick()
        // The second tap confirms the removal.
        rule.onNodeWithText("Remove").performClick()
        rule.waitForText("No trips yet. Tap + to create your first one.")
        assertTrue(blocking { repo.vacations().getOrThrow().shared.isEmpty() })
    }

    /**
     * Matches a clickable node inside the open dialog that is not its Close button, meaning a
     * cover cell; onNode needs exactly one match, so the cover test uploads a single photo.
     */
    private val coverCell = hasAnyAncestor(isDialog()) and hasClickAction() and !hasContentDescription("Close")
}

/**
 * Runs a suspend call to completion on the test thread, for repository calls made outside
 * coroutines.
 */
internal fun <T> blocking(block: suspend () -> T): T = runBlocking { block() }

/**
 * Waits up to 15 seconds for the text to exist, then returns its node; onNodeWithText fails if
 * more than one node matches.
 */
internal fun AndroidComposeTestRule<*, *>.waitForText(text: String): SemanticsNodeInteraction {
    waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text)
}

/** Pull to refresh, as a person would, once the load under way has ended (a pull during one is ignored). */
internal fun AndroidComposeTestRule<*, *>.refresh() {
    // A pull made during a load is ignored, so this first waits for every indeterminate progress
    // indicator to disappear.
    waitUntil(15_000) { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    // onNode needs exactly one node with a scroll-to-index action; a downward swipe on it acts as
    // the pull.
    onNode(hasScrollToIndexAction()).performTouchInput { swipeDown() }
}

/** Runs [block] signed in as [email] through the app's own repository, then signs the admin back in. */
internal fun <T> Backend.asUser(email: String, block: suspend WaypointRepository.() -> T): T = runBlocking {
    val repo = container.repository
    // Uses a fixed password, which must match the one the account was created with.
    repo.login(baseUrl, email, "password-123", "Robolectric").getOrThrow()
    // The admin is signed back in only when block returns normally; if block throws, the other
    // account stays signed in.
    repo.block().also { repo.login(baseUrl, Backend.ADMIN_EMAIL, Backend.ADMIN_PASSWORD, "Robolectric").getOrThrow() }
}

/** Posts a small JPEG to [trip] as the signed-in account (any image multipart will do) and returns the new photo's id. */
internal fun Backend.upload(trip: VacationDto): String {
    // An 8x8 bitmap compressed at quality 90 yields a tiny but valid JPEG.
    val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", "a.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())).build()
    // Posts straight to the upload endpoint with the stored token, skipping the repository. A
    // fresh idempotency key on each call keeps two uploads from being treated as the same request.
    OkHttpClient().newCall(
        Request.Builder().url("$baseUrl/api/mobile/${trip.slug}/upload")
            .header("Authorization", "Bearer ${container.tokenStore.getToken()}")
            .header("Idempotency-Key", UUID.randomUUID().toString())
            .post(body).build(),
    ).execute().use { check(it.isSuccessful) }
    // single() makes this valid only for a trip that has no other photos.
    return blocking { container.repository.photos(trip.slug).getOrThrow().photos.single().id }
}
