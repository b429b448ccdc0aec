/*
 * Serializable single-flag result whose ok field stays false unless the decoded data sets it.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordResponse(
    val ok: Boolean = false,
)
