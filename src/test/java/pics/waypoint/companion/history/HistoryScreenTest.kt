/*
 * Seeds the upload ledger straight through the DAO, then opens History from Home. It checks the
 * rows, their status labels and their order, and what the screen shows when the ledger is empty.
 */
package pics.waypoint.companion.history

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.data.db.UploadItem

/** Upload history, opened from Home's top bar, over the app's upload ledger. */
@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    private val backend = Backend()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(backend).around(rule)

    /**
     * updatedAtMs is in milliseconds, and dateAdded is derived as seconds by dividing by 1000. All
     * rows share the slug greece-2026.
     */
    private fun ledger(id: Long, name: String, status: String, at: Long, err: String? = null) = runBlocking {
        backend.container.db.uploadDao().upsert(
            UploadItem(id, "content://media/$id", name, "greece-2026", at / 1000, status, lastError = err, updatedAtMs = at),
        )
    }

    @Test fun listsTheLedgerNewestFirst() {
        ledger(1, "IMG_0001.jpg", UploadItem.UPLOADED, 1_000)
        // Stamped 2000 against 1000, so this failed row is the newer one.
        ledger(2, "IMG_0002.jpg", UploadItem.FAILED, 2_000, err = "quota_exceeded")
        rule.onNodeWithContentDescription("Upload history").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("IMG_0001.jpg").fetchSemanticsNodes().isNotEmpty() }
        // A failed row shows its slug and its error joined by " · ".
        rule.onNodeWithText("greece-2026 · quota_exceeded").assertExists()
        rule.onNodeWithText("Failed").assertExists()
        rule.onNodeWithText("Uploaded").assertExists()
        val newer = rule.onNodeWithText("IMG_0002.jpg").getUnclippedBoundsInRoot().top
        val older = rule.onNodeWithText("IMG_0001.jpg").getUnclippedBoundsInRoot().top
        // The newer row is laid out above the older one.
        assertTrue(newer < older)
    }

    @Test fun emptyLedger() {
        rule.onNodeWithContentDescription("Upload history").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("No uploads yet.").fetchSemanticsNodes().isNotEmpty() }
    }
}
