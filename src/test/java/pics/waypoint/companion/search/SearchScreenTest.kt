package pics.waypoint.companion.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.screenHost
import pics.waypoint.companion.ui.Routes
import pics.waypoint.companion.ui.search.SearchScreen
import pics.waypoint.companion.ui.searchAction

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val backend = Backend()
    private val rule = createComposeRule()
    @get:Rule val chain: RuleChain = screenHost(backend, rule)
    private val asked = mutableListOf<String>()

    /** A new trip with one uploaded photo captioned [caption]; gives (slug, photo id). */
    private fun tripWithPhoto(trip: String, caption: String): Pair<String, String> = runBlocking {
        val repo = backend.container.repository
        val slug = repo.createVacation(trip).getOrThrow().slug
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "p.jpg", jpeg.toRequestBody("image/jpeg".toMediaType())).build()
        OkHttpClient().newCall(
            Request.Builder().url("${backend.baseUrl}/api/mobile/$slug/upload").post(body)
                .header("Idempotency-Key", caption)
                .header("Authorization", "Bearer ${backend.container.tokenStore.getToken()}").build(),
        ).execute().use { check(it.isSuccessful) }
        val id = repo.photos(slug).getOrThrow().photos.single().id
        repo.patchPhoto(slug, id, description = caption).getOrThrow()
        slug to id
    }

    // As WaypointNav's "search" route joins it, each open recorded as the route it navigates to.
    private fun showAndSearch(q: String) {
        rule.setContent {
            SearchScreen(
                search = searchAction(backend.container),
                onBack = {},
                onOpenTrip = { slug -> asked += Routes.browse(slug) },
                onOpenPhoto = { slug, photoId -> asked += Routes.browsePhoto(slug, photoId) },
            )
        }
        search(q)
    }

    private fun search(q: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(q)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithText(text).assertExists() }.isSuccess }

    @Test fun findsPhotosGroupedByTripAndOpensThem() {
        val (greece, photo) = tripWithPhoto("Greece 2026", "harbour at dusk")
        tripWithPhoto("Lisbon", "harbour boats")
        tripWithPhoto("Alps", "snowy peak")
        showAndSearch("harbour")
        waitForText("2 photos in 2 trips")
        rule.onNodeWithText("Lisbon").assertExists()
        rule.onNodeWithText("snowy peak").assertDoesNotExist()
        rule.onNodeWithText("harbour at dusk").performClick()
        rule.onNodeWithText("Greece 2026").performClick()
        assertEquals(listOf(Routes.browsePhoto(greece, photo), Routes.browse(greece)), asked)
    }

    @Test fun noMatchShowsTheEmptyState() {
        tripWithPhoto("Greece 2026", "harbour at dusk")
        showAndSearch("volcano")
        waitForText("No photos match \u201cvolcano\u201d.")
    }

    @Test fun blankQueryAsksNothingWhileAFailedSearchShowsTheError() {
        backend.server.stop()
        showAndSearch("   ")
        rule.waitForIdle()
        rule.onNodeWithText("Couldn't search right now.").assertDoesNotExist()
        search("harbour")
        waitForText("Couldn't search right now.")
        rule.onNodeWithText("Retry").assertExists()
    }
}
