package pics.waypoint.companion.work

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import pics.waypoint.companion.WaypointApp
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.di.AppContainer

/**
 * Drains pending rows from the upload queue as a foreground worker. Each row is uploaded with an
 * idempotency key built from (mediaId, dateAdded), so it stays the same across retries.
 *
 * Gates: manual rows always upload; auto rows wait for the storage-full cooldown, vacation mode,
 * Wi-Fi-only and charging-only.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val container = (applicationContext as WaypointApp).container
        val dao = container.db.uploadDao()
        val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val bm = applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val prefs = applicationContext.getSharedPreferences(QUOTA_PREFS, Context.MODE_PRIVATE)

        // Manual rows drain in any mode; auto rows only upload when the gates pass.
        val rows = dao.pending()
        // With nothing pending, the worker finishes without promoting itself to foreground.
        if (rows.isEmpty()) return Result.success()

        val autoAllowed = autoAllowedNow(prefs, container, cm, bm)
        // The gates are evaluated once here to decide whether to go foreground at all. They are
        // checked again before each auto row.
        val toDrain = rows.filter { it.source == "manual" || autoAllowed }
        if (toDrain.isEmpty()) return Result.success()

        // Promote to foreground with a progress notification.
        try { setForeground(foregroundInfo(0, toDrain.size)) } catch (_: Throwable) {}

        var anyFailure = false
        var quotaExceeded = false
        var processed = 0
        for (row in toDrain) {
            // Re-check the gates before every auto row, read live from the settings store. An auto
            // row that isn't allowed right now is skipped; manual rows are always allowed.
            if (row.source != "manual" &&
                !autoAllowedNow(prefs, container, cm, bm)
            ) continue
            val now = System.currentTimeMillis()
            // The row is marked "uploading" before the network call, so an interrupted run leaves
            // it in that state rather than "pending".
            dao.updateStatus(row.mediaId, row.vacationSlug, "uploading", row.attempts, null, now)

            // The key uses only stored row fields, e.g. mediaId 42 and dateAddedSec 1234 give
            // "wp-42-1234". It is identical on every retry of the same row.
            val key = "wp-${row.mediaId}-${row.dateAddedSec}"
            val outcome = container.repository.upload(
                row.vacationSlug,
                Uri.parse(row.contentUri),
                row.displayName,
                key,
            )

            val resp = outcome.getOrNull()
            // A successful call with no response body counts as uploaded; only a response with
            // ok=false turns a completed call into a failure.
            val succeeded = outcome.isSuccess && (resp == null || resp.ok)
            if (succeeded) {
                dao.updateStatus(
                    row.mediaId, row.vacationSlug, "uploaded", row.attempts + 1, null, System.currentTimeMillis(),
                )
            } else {
                anyFailure = true
                val result = resp?.results?.firstOrNull()
                val reason = result?.reason

                when {
                    // QUOTA EXCEEDED — terminal for the whole batch; stop, don't churn every item.
                    reason == "quota_exceeded" -> {
                        dao.updateStatus(
                            row.mediaId, row.vacationSlug, "failed",
                            row.attempts + 1,
                            "Storage full — free space or ask your admin for more",
                            System.currentTimeMillis(),
                        )
                        quotaExceeded = true
                        break
                    }
                    else -> {
                        val httpCode = (outcome.exceptionOrNull() as? WaypointHttpException)?.code
                        // Permanent = server 'ok:false' OR a 4xx other than 408/429.
                        val permanent = (resp != null && !resp.ok) ||
                            (httpCode != null && httpCode in 400..499 && httpCode != 408 && httpCode != 429)
                        // The exception message takes precedence over the server reason, with a
                        // generic text as the last fallback.
                        val msg = outcome.exceptionOrNull()?.message ?: reason ?: "upload failed"
                        val attempts = row.attempts + 1
                        // Attempts are counted including this one: a row stored with 4 attempts
                        // becomes 5 here and, if the failure is permanent, is marked "skipped".
                        if (permanent && attempts >= MAX_ATTEMPTS) {
                            // Permanent and out of attempts → skip so the row stops retrying.
                            dao.updateStatus(row.mediaId, row.vacationSlug, "skipped", attempts,
                                "Couldn't upload after several tries — skipped ($msg)", System.currentTimeMillis())
                        } else {
                            // Otherwise record the failure; the worker asks to be retried.
                            dao.updateStatus(row.mediaId, row.vacationSlug, "failed", attempts, msg,
                                System.currentTimeMillis())
                        }
                    }
                }
            }
            // Counts rows that were attempted, including failures. Rows skipped by the gates and
            // the row that hit the quota are not counted.
            processed++
            try { setForeground(foregroundInfo(processed, toDrain.size)) } catch (_: Throwable) {}
        }

        // Anything processed → nudge the trip location + check caption-limit proximity.
        if (processed > 0) {
            try { container.tripLocation.nudge() } catch (_: Throwable) {}
            try { CaptionLimitNotifier.checkAndNotify(applicationContext, container) } catch (_: Throwable) {}
        }

        // Quota hit → cool down auto uploads and warn that storage is full.
        if (quotaExceeded) {
            // The cooldown is written only after the loop has stopped, and it gates auto rows
            // only; manual rows still drain on the next run.
            prefs.edit().putLong(KEY_QUOTA_COOLDOWN, System.currentTimeMillis() + QUOTA_COOLDOWN_MS).apply()
            try {
                Notifications.ensureChannel(applicationContext)
                NotificationManagerCompat.from(applicationContext)
                    .notify(1003, Notifications.storageFull(applicationContext))
            } catch (_: Throwable) {}
            // Returns success rather than retry, so WorkManager schedules no backoff retry. The
            // quota row stays "failed", and rows after it keep their current status.
            return Result.success()
        }

        return if (anyFailure) Result.retry() else Result.success()
    }

    // Auto-drain allowed right now? The storage-full cooldown, vacation mode, and the Wi-Fi-only /
    // charging-only gates, read live from the settings store at decision time.
    private suspend fun autoAllowedNow(
        prefs: SharedPreferences,
        container: AppContainer,
        cm: ConnectivityManager,
        bm: BatteryManager,
    ): Boolean {
        // With no stored cooldown the default 0 is always in the past, so auto uploads are not
        // blocked.
        if (System.currentTimeMillis() < prefs.getLong(KEY_QUOTA_COOLDOWN, 0L)) return false
        val s = container.settingsStore.flow.first()
        // Auto rows upload only while vacation mode is on. A metered network blocks them when
        // Wi-Fi-only is set.
        return s.vacationModeOn &&
            (!s.wifiOnly || !cm.isActiveNetworkMetered) &&
            (!s.chargingOnly || bm.isCharging)
    }

    // Foreground info carrying the upload-progress notification.
    private fun foregroundInfo(done: Int, total: Int): ForegroundInfo {
        val notif = Notifications.uploadProgress(applicationContext, done, total)
        // From Android Q the foreground service type is passed explicitly as data sync; older
        // versions take no type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(1001, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(1001, notif)
        }
    }

    companion object {
        private const val QUOTA_PREFS = "upload_worker"
        private const val KEY_QUOTA_COOLDOWN = "quota_cooldown_until"
        /**
         * 6 * 60 * 60 * 1000 = 21,600,000 ms.
         */
        private const val QUOTA_COOLDOWN_MS = 6L * 60 * 60 * 1000   // 6h between retries against a full vault
        // Give up on a permanently failing row after this many attempts.
        private const val MAX_ATTEMPTS = 5
    }
}
