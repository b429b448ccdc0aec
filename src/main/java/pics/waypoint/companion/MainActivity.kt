package pics.waypoint.companion

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.data.UpdateGate
import pics.waypoint.companion.ui.SetUpWaypointImageLoader
import pics.waypoint.companion.ui.WaypointNav
import pics.waypoint.companion.ui.theme.WaypointTheme
import pics.waypoint.companion.ui.update.UpdateRequiredScreen

class MainActivity : ComponentActivity() {
    /** An invite or transfer link (kind, token) waiting to be opened once signed in. */
    private var pendingLink by mutableStateOf<Pair<String, String>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as WaypointApp).container
        pendingLink = linkOf(intent)
        // Blocks or offers an update through UpdateGate; a failed check leaves the app usable.
        lifecycleScope.launch { container.repository.checkAppVersion() }
        setContent {
            SetUpWaypointImageLoader()
            val settings by container.settingsStore.flow.collectAsState(initial = Settings())
            val dark = when (settings.themeMode) {
                Settings.THEME_DARK -> true
                Settings.THEME_LIGHT -> false
                else -> isSystemInDarkTheme()
            }
            // A too-old app shows only the update, whichever screen was up.
            val required by UpdateGate.required.collectAsState()
            WaypointTheme(darkTheme = dark) {
                required?.let { UpdateRequiredScreen(container.updateManager, it) }
                    ?: WaypointNav(container, pendingLink, onLinkConsumed = { pendingLink = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        linkOf(intent)?.let { pendingLink = it }
    }

    /** `<site>/invite/<token>` or `<site>/transfer/<token>` as (kind, token). */
    private fun linkOf(intent: Intent?): Pair<String, String>? {
        val segments = intent?.data?.pathSegments ?: return null
        val kind = segments.getOrNull(0)?.takeIf { it == "invite" || it == "transfer" } ?: return null
        val token = segments.getOrNull(1)?.takeIf { it.isNotBlank() } ?: return null
        return kind to token
    }
}
