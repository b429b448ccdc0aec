package pics.waypoint.companion.vacation

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.close
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The host's part for the background tests: the device's network as Robolectric's connectivity
 * shadow reports it (Wi-Fi or metered mobile data, told to every network callback, as the system
 * would), a fresh WorkManager for each test, and waiting on the work that runs on WorkManager's own threads.
 */
object Device {
    /** WorkManager keeps one instance per process: each test's new app gets its own, as at a start. */
    fun freshWorkManager(context: Context) {
        WorkManagerImpl.getInstance()?.close()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    fun network(context: Context, wifi: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .forEach { shadowOf(caps).addCapability(it) }
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        val net = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(net, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net); it.onCapabilitiesChanged(net, caps) }
    }

    /** Polls [cond] while the network stays up and the main looper runs, up to 20 s. */
    fun waitFor(context: Context, what: String, wifi: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            network(context, wifi)
            // Main-looper time runs too, for WorkManager's delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }
}
