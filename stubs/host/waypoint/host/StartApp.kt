// The host's start launcher: runs the app the way a device would start it, under Robolectric, against
// the stub server on this machine, and saves what the screen shows to target/start.png.
//   mvn -B -q test -Dtest=StartApp                                   (the app as it starts)
//   mvn -B -q test -Dtest=StartApp -Dstart.login=EMAIL:PASSWORD      (signs in through the login screen first)
// The server's admin account is admin@example.com / admin-pass-123.
package waypoint.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.MainActivity
import pics.waypoint.companion.WaypointApp
import waypoint.stub.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class StartApp {
    private lateinit var server: StubServer

    private val host = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            // Compose's test dispatcher resumes the screens' coroutines on the thread that finished
            // a request (a device resumes them on the main thread), so navigation after signing in
            // runs there: lifecycle is told every thread is the main one.
            ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
                override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
                override fun postToMainThread(runnable: Runnable) = runnable.run()
                override fun isMainThread() = true
            })
            server = StubServer.start(adminEmail = "admin@example.com", adminPassword = "admin-pass-123")
            println("Stub server on ${server.baseUrl}")
            val app = RuntimeEnvironment.getApplication() as WaypointApp
            runBlocking { app.container.settingsStore.setBaseUrl(server.baseUrl) }
        }

        override fun after() {
            ArchTaskExecutor.getInstance().setDelegate(null)
            server.stop()
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(rule)

    @Test fun start() {
        System.getProperty("start.login")?.takeIf { it.contains(':') }?.let { login ->
            val (email, password) = login.split(':', limit = 2)
            rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
            rule.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
            rule.onNodeWithText("Sign in").performClick()
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isEmpty() }
        }
        Thread.sleep(1_000)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot saved to ${out.absolutePath}")
    }
}
