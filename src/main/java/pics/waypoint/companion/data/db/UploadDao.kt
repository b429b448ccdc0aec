package pics.waypoint.companion.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UploadDao {
    /**
     * Returns -1 when (mediaId, vacationSlug) already exists, leaving that row's status and
     * attempts untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfNew(item: UploadItem): Long

    /**
     * Returns the rows still to upload (pending, failed to retry, or left uploading by an
     * interrupted run), oldest media first.
     */
    @Query("SELECT * FROM upload_ledger WHERE status IN ('pending','failed','uploading') ORDER BY dateAddedSec ASC")
    suspend fun pending(): List<UploadItem>

    /**
     * An empty ids list matches no rows.
     */
    @Query("SELECT * FROM upload_ledger WHERE vacationSlug = :slug AND mediaId IN (:ids)")
    suspend fun itemsFor(slug: String, ids: List<Long>): List<UploadItem>

    /**
     * Updates nothing if no row matches. It leaves source unchanged.
     */
    @Query("UPDATE upload_ledger SET status = :status, attempts = :attempts, lastError = :err, updatedAtMs = :ts WHERE mediaId = :id AND vacationSlug = :slug")
    suspend fun updateStatus(id: Long, slug: String, status: String, attempts: Int, err: String?, ts: Long)

    /**
     * REPLACE deletes the conflicting row and inserts item, so every column, source included,
     * takes item's values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: UploadItem)

    /** Has this mediaId been uploaded for this slug? */
    @Query("SELECT EXISTS(SELECT 1 FROM upload_ledger WHERE mediaId = :id AND vacationSlug = :slug AND status = 'uploaded')")
    suspend fun exists(id: Long, slug: String): Boolean

    /**
     * Null when the slug has no uploaded rows.
     */
    @Query("SELECT MAX(updatedAtMs) FROM upload_ledger WHERE vacationSlug = :slug AND status = 'uploaded'")
    suspend fun latestUploadedAtForSlug(slug: String): Long?

    @Query("SELECT COUNT(*) FROM upload_ledger WHERE status = :status")
    fun countByStatusFlow(status: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM upload_ledger WHERE vacationSlug = :slug AND status = 'uploaded'")
    fun uploadedCountForSlugFlow(slug: String): Flow<Int>

    /**
     * Only the 50 most recently updated rows.
     */
    @Query("SELECT * FROM upload_ledger ORDER BY updatedAtMs DESC LIMIT 50")
    fun recentFlow(): Flow<List<UploadItem>>

    /** Count of manually-picked uploads for the given slug (`source='manual'`).
     * Emits on any ledger write (Flow from `@Query`). */
    @Query("SELECT COUNT(*) FROM upload_ledger WHERE vacationSlug = :slug AND source = 'manual'")
    fun activeManualForSlugFlow(slug: String): Flow<Int>
}
