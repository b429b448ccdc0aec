/*
 * Holds one media item's upload record: its content URI, target vacation slug, status, attempt
 * count, last error and source.
 */
package pics.waypoint.companion.data.db

data class UploadItem(
    val mediaId: Long,
    val contentUri: String,
    val displayName: String,
    val vacationSlug: String,
    val dateAddedSec: Long,
    val status: String,
    val attempts: Int = 0,
    val lastError: String? = null,
    val updatedAtMs: Long,
    val source: String = SOURCE_AUTO,
) {
    /**
     * status and source are plain Strings; these constants name their values, and nothing here
     * rejects others.
     */
    companion object {
        const val PENDING = "pending"
        const val UPLOADING = "uploading"
        const val UPLOADED = "uploaded"
        const val FAILED = "failed"
        const val SKIPPED = "skipped"

        const val SOURCE_AUTO = "auto"
        const val SOURCE_MANUAL = "manual"
    }
}
