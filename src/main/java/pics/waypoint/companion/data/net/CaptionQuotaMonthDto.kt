/*
 * Serializable monthly caption spend and budget in dollars, each defaulting to zero when absent.
 */
package pics.waypoint.companion.data.net

import kotlinx.serialization.Serializable

@Serializable
data class CaptionQuotaMonthDto(
    val spentUsd: Double = 0.0,
    val budgetUsd: Double = 0.0,
)
