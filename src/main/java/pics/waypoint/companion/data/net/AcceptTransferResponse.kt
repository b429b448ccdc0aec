/*
 * Reply to accepting a transfer; absent JSON fields take these defaults.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class AcceptTransferResponse(
    val ok: Boolean = false,
    val slug: String = "",
    val name: String = "",
)
