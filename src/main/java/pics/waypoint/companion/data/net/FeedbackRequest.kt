/*
 * Holds a feedback body with an optional nullable rating and a message that defaults to an empty
 * string.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val rating: Int? = null,
    val message: String = "",
)
