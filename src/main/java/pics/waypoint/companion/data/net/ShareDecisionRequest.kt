/*
 * Serializable action-and-id pair; neither field has a default, so both are required.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class ShareDecisionRequest(
    val action: String,
    val id: String,
)
