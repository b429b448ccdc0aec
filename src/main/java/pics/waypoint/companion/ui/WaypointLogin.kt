package pics.waypoint.companion.ui

import android.os.Build
import pics.waypoint.companion.di.AppContainer

/**
 * The login call. The device name is built from the phone's make and model
 * ("Google Pixel 8").
 */
internal fun waypointLogin(container: AppContainer): suspend (String, String, String) -> Unit =
    { accessPassword, username, password ->
        container.repository.login(
            accessPassword,
            username,
            password,
            deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
        ).getOrThrow()
    }
