/*
 * Runs the upload ledger DAO against an in-memory Room database. It seeds rows of each status
 * through a small builder, then checks every query and status update against counts and orderings
 * traced from those rows. JUnit builds a new instance per test, so each test gets an empty
 * database.
 */
package pics.waypoint.companion.data.db

import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** UploadDao_Impl's queries against Room's own database. */
@RunWith(RobolectricTestRunner::class)
class UploadDaoTest {
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .build().uploadDao()

    /**
     * dateAdded defaults to the media id, so row 1 is older than rows dated 10, 20 and 30.
     */
    private fun item(id: Long, status: String, slug: String = "lisbon", dateAdded: Long = id, source: String = UploadItem.SOURCE_AUTO, at: Long = 0) =
        UploadItem(id, "content://media/external/images/media/$id", "IMG_$id.jpg", slug, dateAdded, status, updatedAtMs = at, source = source)

    @Test fun queriesFollowTheLedgerStatuses() = runBlocking {
        // A new row returns its row id. A conflicting insert returns -1 and keeps the existing
        // row.
        assertTrue(dao.insertIfNew(item(1, UploadItem.UPLOADED, at = 50)) > 0)
        assertEquals(-1L, dao.insertIfNew(item(1, UploadItem.PENDING)))
        dao.insertIfNew(item(2, UploadItem.PENDING, dateAdded = 30))
        dao.insertIfNew(item(3, UploadItem.FAILED, dateAdded = 10, source = UploadItem.SOURCE_MANUAL))
        dao.insertIfNew(item(4, UploadItem.UPLOADING, dateAdded = 20))
        dao.insertIfNew(item(5, UploadItem.SKIPPED))
        // This row shares media id 1 with the uploaded lisbon row, yet it is added, so rows are
        // keyed per media id and slug. Being pending and dated 1, it leads the list below.
        dao.insertIfNew(item(1, UploadItem.PENDING, slug = "porto"))

        // Pending, failed and uploading rows, oldest first; the duplicate insert kept "uploaded".
        assertEquals(listOf(1L, 3L, 4L, 2L), dao.pending().map { it.mediaId })
        assertTrue(dao.exists(1, "lisbon"))
        // exists is false for the pending porto row, so a row's mere presence doesn't make it
        // true.
        assertFalse(dao.exists(1, "porto"))
        assertEquals(1, dao.uploadedCountForSlugFlow("lisbon").first())
        // Two pending rows: media 2, and media 1 under porto.
        assertEquals(2, dao.countByStatusFlow(UploadItem.PENDING).first())
        // Only media 3 is manual, and it is failed.
        assertEquals(1, dao.activeManualForSlugFlow("lisbon").first())
        assertEquals(50L, dao.latestUploadedAtForSlug("lisbon"))
        assertNull(dao.latestUploadedAtForSlug("porto"))
        // An empty id list returns no rows.
        assertEquals(emptyList<UploadItem>(), dao.itemsFor("lisbon", emptyList()))

        dao.updateStatus(2, "lisbon", UploadItem.UPLOADED, 1, null, 90)
        // Id 7 has no row and is skipped.
        assertEquals(listOf(2L), dao.itemsFor("lisbon", listOf(2, 7)).map { it.mediaId })
        assertEquals(UploadItem.UPLOADED to 90L, dao.itemsFor("lisbon", listOf(2)).single().let { it.status to it.updatedAtMs })
        // Marking row 2 uploaded raises lisbon's uploaded count from 1 to 2.
        assertEquals(2, dao.uploadedCountForSlugFlow("lisbon").first())
    }
}
