package pics.waypoint.companion.data.net

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import pics.waypoint.companion.data.SettingsStore
import pics.waypoint.companion.data.TokenStore
import pics.waypoint.companion.media.ImageCompressor

/**
 * Facade over the network + preferences layer for the ViewModel: sign in/out, and
 * listing, changing and uploading photos.
 */
class WaypointRepository(
    private val appContext: Context,
    private val apiClient: ApiClient,
    private val settings: SettingsStore,
    private val tokenStore: TokenStore,
) {
    /**
     * This is the configured URL from settings, independent of signedInHost, which is null when
     * signed out.
     */
    val serverUrl: Flow<String> = settings.flow.map { it.serverUrl }

    /** The server URL the user is signed in to, or null when signed out. */
    fun signedInHost(): String? = tokenStore.host

    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn()

    fun signedInEmail(): String? = tokenStore.email

    /** Clear local sign-in state. */
    fun logout() {
        tokenStore.clear()
        // Leaving the authenticated host.
        apiClient.authorizedHost = null
    }

    /** Sign out on the server (failures ignored) and locally. */
    suspend fun signOut() {
        // Server errors are swallowed so the local state below is cleared even when the server is
        // unreachable.
        runCatching { apiClient.api(baseUrl()).logoutSession() }
        tokenStore.clear()
        apiClient.authorizedHost = null
    }

    /** Fetch the server's photos. */
    suspend fun photos(slug: String, folder: String? = null, limit: Int = 100, offset: Int = 0): Result<PhotosResponse> =
        runCatching {
            apiClient.api(baseUrl()).photos(slug, folder, limit, offset)
        }

    /** Apply a bulk action to the given photos. Returns the changed count. */
    suspend fun bulkPhotos(slug: String, action: String, ids: List<String>): Result<Int> =
        runCatching { apiClient.api(baseUrl()).bulkPhotos(slug, BulkRequest(action, ids)).changed }

    /**
     * Compress then upload one selected media item into the given folder slug. Reading and
     * compression run on the IO dispatcher; [idempotencyKey] is passed along with the upload.
     */
    suspend fun upload(
        slug: String,
        contentUri: Uri,
        displayName: String,
        idempotencyKey: String,
    ): Result<UploadResponse> = runCatching {
        // Exceptions thrown on the IO dispatcher propagate back into runCatching and come out as a
        // failed Result.
        withContext(Dispatchers.IO) {
            val resolver = appContext.contentResolver
            // Re-read the ORIGINAL bytes (GPS/orientation) rather than the
            // EXIF-stripped picker copy; fall back to the picker copy if unresolvable.
            val sourceBytes = readOriginalBytes(resolver, contentUri)
            // Falls back to JPEG when the resolver reports no type.
            val mime = resolver.getType(contentUri) ?: "image/jpeg"
            // Quality is read from settings at each upload, so a changed setting applies to the
            // next upload.
            val tier = ImageCompressor.Tier.from(settings.flow.first().uploadQuality)
            val result = ImageCompressor.compress(
                resolver,
                contentUri,
                sourceBytes,
                displayName,
                mime,
                tier,
                appContext.cacheDir,
            )
            apiClient.api(baseUrl()).upload(
                slug = slug,
                fileName = result.fileName,
                mimeType = result.mimeType,
                bytes = result.bytes,
                idempotencyKey = idempotencyKey,
            )
        }
    }

    /**
     * Read the original full-resolution bytes for [uri]. On API 29+, request the
     * ORIGINAL from MediaStore (bypassing the EXIF-stripping the picker applies);
     * otherwise open the URI directly. Falls back to the picker copy on any failure.
     */
    private fun readOriginalBytes(resolver: ContentResolver, uri: Uri): ByteArray {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // A null stream or any exception here (including missing permission for the
                // original) falls through to the plain read below; the return exits
                // readOriginalBytes directly.
                resolver.openInputStream(MediaStore.setRequireOriginal(uri))?.use { return it.readBytes() }
            } catch (_: Exception) {
            }
        }
        // The thrown IllegalStateException becomes a failed Result through runCatching in upload.
        return resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("could not open $uri")
    }
}
