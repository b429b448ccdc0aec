package pics.waypoint.companion

import android.app.Application
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.AppContextHolder

class WaypointApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
    }
}
