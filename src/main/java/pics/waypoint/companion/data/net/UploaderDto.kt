/*
 * Serializable name plus optional emoji and color strings; defaults let absent keys decode.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class UploaderDto(
    val name: String = "",
    val emoji: String? = null,
    val color: String? = null,
)
