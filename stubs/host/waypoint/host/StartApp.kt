// The host's start launcher: runs the app the way a device would start it, under Robolectric, against
// the stub server on this machine, and saves what the screen shows to target/start.png.
//   mvn -B -q test -Dtest=StartApp                                   (the app as it starts)
//   mvn -B -q test -Dtest=StartApp -Dstart.login=EMAIL:PASSWORD      (signs in through the login screen first)
// The server's admin account is admin@example.com / admin-pass-123.
package waypoint.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pics.waypoint.companion.Backend
import pics.waypoint.companion.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class StartApp {
    // The keystore stand-in, the stub server and the site setting pointed at it, as in the tests; signed out.
    private val host = Backend(signedIn = false)
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(rule)

    @Test fun start() {
        println("Stub server on ${host.baseUrl}")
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
