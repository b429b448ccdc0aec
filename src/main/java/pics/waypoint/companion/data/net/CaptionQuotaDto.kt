/*
 * Carries a caption quota status that kotlinx.serialization decodes from JSON.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes, giving false, zero or null.
 */
@Serializable
data class CaptionQuotaDto(
    val willCaption: Boolean = false,
    val enabled: Boolean = false,
    val unlimited: Boolean = false,
    val month: CaptionQuotaMonthDto? = null,
    val used: Int = 0,
    val quota: Int = 0,
    val remaining: Int = 0,
    val limitReached: Boolean = false,
    val periodKey: String? = null,
)
