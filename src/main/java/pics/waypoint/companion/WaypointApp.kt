package pics.waypoint.companion

import android.app.Application
import androidx.work.Configuration
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.AppContextHolder

class WaypointApp : Application(), Configuration.Provider {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
    }

    /** WorkManager starts on first use with this configuration (the library's start-up provider is not merged). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
