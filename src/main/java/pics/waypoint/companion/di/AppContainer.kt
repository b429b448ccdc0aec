package pics.waypoint.companion.di

import android.content.Context
import pics.waypoint.companion.data.SettingsStore
import pics.waypoint.companion.data.TokenStore
import pics.waypoint.companion.data.UpdateManager
import pics.waypoint.companion.data.db.AppDatabase
import pics.waypoint.companion.data.net.ApiClient
import pics.waypoint.companion.data.net.WaypointRepository
import pics.waypoint.companion.service.TripLocationReporter
import pics.waypoint.companion.work.UploadScheduler
import pics.waypoint.companion.work.VacationModeController

/** The app's one set of stores, clients and background parts, built by [pics.waypoint.companion.WaypointApp]. */
class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val settingsStore = SettingsStore(appContext)
    val tokenStore = TokenStore(appContext)
    val apiClient = ApiClient(tokenStore)
    val repository = WaypointRepository(appContext, apiClient, settingsStore, tokenStore)
    val updateManager = UpdateManager(appContext)

    /** The upload ledger, opened on first use. */
    val db: AppDatabase by lazy { AppDatabase.build(appContext) }

    /** Live location on the chosen trip while Vacation Mode is on (the one reporter). */
    val tripLocation = TripLocationReporter(appContext, settingsStore, repository)
    val uploadScheduler = UploadScheduler(appContext)
    val vacationMode = VacationModeController(appContext, settingsStore, uploadScheduler)
}
