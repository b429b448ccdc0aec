package pics.waypoint.companion.work

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.first
import pics.waypoint.companion.di.AppContainer

/**
 * Tells the user once per caption period that the AI-caption allowance is nearly used up or used
 * up; the period last told is kept in the settings.
 */
object CaptionLimitNotifier {
    suspend fun checkAndNotify(context: Context, container: AppContainer) {
        val q = container.repository.captionQuota().getOrNull() ?: return
        if (!q.enabled || q.unlimited || q.quota <= 0) return
        val period = q.periodKey ?: return
        // Near means a tenth of the allowance or less is left.
        if (!q.limitReached && q.remaining * 10 > q.quota) return
        if (container.settingsStore.flow.first().captionLimitNotifiedPeriod == period) return
        val text = if (q.limitReached) {
            "This month's AI captions are used up; new photos upload without captions."
        } else {
            "${q.remaining} of ${q.quota} AI captions left this month."
        }
        NotificationManagerCompat.from(context).notify(1004, Notifications.captionLimit(context, text))
        container.settingsStore.setCaptionLimitNotified(period)
    }
}
