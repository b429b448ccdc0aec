package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

// Result of the app version check. Every field has a default, so keys missing
// from the payload decode to 0, "" or false.

@Serializable
data class AppVersionResponse(
    val minVersionCode: Int = 0,
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val message: String = "",
    val updateUrl: String = "",
    val updateRequired: Boolean = false,
    val updateAvailable: Boolean = false,
    val downloadUrl: String = "",
    /** APK size in bytes; 0 by default. */
    val apkSizeBytes: Long = 0,
    /** SHA-256 of the APK; empty by default. */
    val apkSha256: String = ""
)
