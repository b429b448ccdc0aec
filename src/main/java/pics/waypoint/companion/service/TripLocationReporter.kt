package pics.waypoint.companion.service

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.SettingsStore
import pics.waypoint.companion.data.net.WaypointRepository
import pics.waypoint.companion.util.Permissions

// Presence reporting for Vacation Mode while a trip is selected. The location
// listener stays subscribed, but sending is throttled:
//   - 150 s / 150 m subscription  (interval and minimum displacement of updates)
//   - 60 s minimum gap            (the real throttle on actual API calls)
//   - 15 min keepalive            (so the driver never reads as mysteriously off-trip)
//   - 5 min watchdog              (ensures the keepalive fires even if movement stalls)
class TripLocationReporter(
    private val context: Context,
    private val settings: SettingsStore,
    private val repository: WaypointRepository,
) {
    private companion object {
        const val MIN_SEND_GAP_MS = 60_000L      // throttle on actual API calls
        const val KEEPALIVE_MS    = 15 * 60_000L // presence ping even on a quiet trip
        const val KEEPALIVE_CHECK_MS = 5 * 60_000L
        const val SUBSCRIPTION_INTERVAL_MS = 150_000L
        const val MIN_DISPLACEMENT_M      = 150f
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val sendInFlight = AtomicBoolean(false)

    @Volatile private var activeSlug: String? = null
    @Volatile private var lastSentAt: Long = 0L
    @Volatile private var lastSentLoc: Location? = null
    private var listener: LocationListener? = null
    private var keepaliveJob: Job? = null
    // The last stop's clear runs outside [scope], whose children the next stop cancels.
    private val clears = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile private var clearing: Job? = null

    fun start() {
        scope.launch {
            // A restart reports only after the server has forgotten the position it replaces.
            clearing?.join()
            val s = settings.flow.first()
            if (!(s.vacationModeOn && s.presenceEnabled) || s.selectedSlug == null) return@launch
            // A non-null activeSlug means an earlier start already subscribed; this keeps a second
            // start from adding a second listener.
            if (!Permissions.hasLocationAccess(context) || activeSlug != null) return@launch
            activeSlug = s.selectedSlug
            subscribe()
            // Seed an immediate ping with the last known fix.
            lastKnown()?.let { maybeSend(it, force = true) }
            // Keepalive: every 5 min, re-send the LAST KNOWN fix if nothing was sent
            // for ~15 min, independent of listener callbacks.
            keepaliveJob = scope.launch {
                while (isActive) {
                    delay(KEEPALIVE_CHECK_MS)
                    // Checking every 5 min against a 15 min threshold means a quiet trip is pinged
                    // between 15 and 20 minutes after the last send.
                    if (System.currentTimeMillis() - lastSentAt >= KEEPALIVE_MS) {
                        lastKnown()?.let { maybeSend(it, force = true) }
                    }
                }
            }
        }
    }

    fun stop() {
        val slug = activeSlug
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        listener?.let { runCatching { lm.removeUpdates(it) } }
        listener = null
        keepaliveJob?.cancel()
        keepaliveJob = null
        activeSlug = null
        // Resetting to 0 lets the first ping after a restart pass the 60 s gap immediately.
        lastSentAt = 0L
        lastSentLoc = null
        // Cancelling children also ends any in-flight report, and the scope stays usable for the
        // next start, which refresh relies on.
        scope.coroutineContext.cancelChildren()
        // A report cancelled before it started never reaches its finally, so the next start's
        // reports are let through here.
        sendInFlight.set(false)
        // Sharing ends on the server too: the trip's presence forgets this member's position.
        if (slug != null) clearing = clears.launch { repository.clearPresence(slug) }
    }

    /** Waits until the last stop's clear has reached the server. */
    suspend fun awaitCleared() {
        clearing?.join()
    }

    // Re-evaluate after the slug/vacation settings change (e.g. user picked a trip).
    fun refresh() { stop(); start() }

    // Instant ping. Still rides the frequency cap so the real API throttle
    // (MIN_SEND_GAP_MS) can't be bypassed.
    fun nudge() {
        if (activeSlug == null) return
        lastKnown()?.let { maybeSend(it, force = true) }
    }

    private fun subscribe() {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val ll = LocationListener { loc -> maybeSend(loc, force = false) }
        try {
            // The Looper overload delivers callbacks on the main thread, so maybeSend runs there
            // and reads the volatile fields across threads.
            @Suppress("DEPRECATION")
            lm.requestLocationUpdates(
                pickProvider(lm),
                SUBSCRIPTION_INTERVAL_MS,
                MIN_DISPLACEMENT_M,
                ll,
                Looper.getMainLooper(),
            )
            // The listener is stored only after the request succeeds, so stop never tries to
            // remove one that was never registered.
            listener = ll
        } catch (e: Exception) {
            // Nothing is subscribed, so a later start may try again.
            activeSlug = null
        }
    }

    // Prefer "fused" on API 31+ when available, then network if enabled, else GPS.
    private fun pickProvider(lm: LocationManager): String =
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                lm.allProviders.contains(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
            // isProviderEnabled can throw, so any failure counts as disabled and selection falls
            // through to GPS.
            runCatching { lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
                -> LocationManager.NETWORK_PROVIDER
            else -> LocationManager.GPS_PROVIDER
        }

    /**
     * The freshest fix across all providers is used, by fix time, not by provider preference; null
     * without location permission.
     */
    private fun lastKnown(): Location? {
        if (!Permissions.hasLocationAccess(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        @Suppress("DEPRECATION")
        return lm.allProviders
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    // Subject to TWO gates:
    //   1. MIN_SEND_GAP_MS — rate cap absolute (even force=true honors it)
    //   2. shouldSend      — distance from last-sent OR time since last-sent >= KEEPALIVE_MS
    //                        force=true bypasses this one
    private fun maybeSend(loc: Location, force: Boolean) {
        val slug = activeSlug ?: return
        val now = System.currentTimeMillis()
        // This gap check runs before force is read, so keepalive and nudge pings are also dropped
        // within 60 s of the last successful send.
        if (now - lastSentAt < MIN_SEND_GAP_MS) return
        val shouldSend = force || run {
            // With nothing sent yet, any fix counts as movement, so the first listener callback
            // sends.
            val moved = lastSentLoc?.let { loc.distanceTo(it) >= MIN_DISPLACEMENT_M } ?: true
            val keepalive = now - lastSentAt >= KEEPALIVE_MS
            moved || keepalive
        }
        if (!shouldSend) return
        // Only one report runs at a time; a fix arriving while one is pending is dropped rather
        // than queued.
        if (!sendInFlight.compareAndSet(false, true)) return
        scope.launch {
            try {
                val acc = if (loc.hasAccuracy()) loc.accuracy.toDouble() else null
                val res = repository.reportPresence(slug, loc.latitude, loc.longitude, acc)
                // The timestamp and location advance only on success, so a failed report leaves
                // the gap open and the next fix or keepalive retries; a report that a stop has
                // cancelled leaves them as the stop reset them, open for the next start.
                if (res.isSuccess && isActive) {
                    lastSentAt = System.currentTimeMillis()
                    lastSentLoc = loc
                }
            } finally {
                sendInFlight.set(false)
            }
        }
    }
}
