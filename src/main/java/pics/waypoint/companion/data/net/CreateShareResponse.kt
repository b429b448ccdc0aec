/*
 * Serializable result holding a link, status flags and an optional ShareDto; defaults fill any
 * field whose key is absent.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CreateShareResponse(
    val ok: Boolean = false,
    val link: String = "",
    val emailed: Boolean = false,
    val savedToAccount: Boolean = false,
    val pending: Boolean = false,
    val share: ShareDto? = null,
)
