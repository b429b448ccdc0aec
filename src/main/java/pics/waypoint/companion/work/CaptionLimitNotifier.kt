package pics.waypoint.companion.work

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.first
import pics.waypoint.companion.di.AppContainer

/**
 * Tells the user once per caption period that the AI-caption allowance is used up; the period last
 * told is kept in the settings.
 */
object CaptionLimitNotifier {
    suspend fun checkAndNotify(context: Context, container: AppContainer) {
        val q = container.repository.captionQuota().getOrNull() ?: return
        if (!q.enabled || q.unlimited || q.quota <= 0 || !q.limitReached) return
        val period = q.periodKey ?: return
        if (container.settingsStore.flow.first().captionLimitNotifiedPeriod == period) return
        val text = "This month's AI captions are used up; new photos upload without captions."
        NotificationManagerCompat.from(context).notify(1004, Notifications.captionLimit(context, text))
        container.settingsStore.setCaptionLimitNotified(period)
    }
}
