package pics.waypoint.companion

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The stub server ([backend]) around a Compose rule that hosts one screen as WaypointNav calls it.
 * The Compose rule's ComponentActivity is made known to Robolectric's package manager, since no
 * test manifest is merged here.
 */
fun screenHost(backend: Backend, compose: TestRule): RuleChain =
    RuleChain.outerRule(backend).around(object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)
