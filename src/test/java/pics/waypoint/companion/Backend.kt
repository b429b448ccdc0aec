package pics.waypoint.companion

import androidx.core.content.FileProvider
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import waypoint.host.AndroidKeyStoreStandIn
import waypoint.stub.StubServer

/**
 * The host's part of a test: the keystore stand-in, the stub server on this machine (port 0), the
 * app's base-URL setting pointed at it, and (unless [signedIn] is false) the app signed in as the
 * admin account through its own repository; [latestVersionCode] is the newest version the server
 * offers. Use it as the outer rule around the compose rule.
 */
class Backend(private val signedIn: Boolean = true, private val latestVersionCode: Int = 0) : ExternalResource() {
    lateinit var server: StubServer
    val baseUrl: String get() = server.baseUrl
    val app: WaypointApp get() = RuntimeEnvironment.getApplication() as WaypointApp
    val container get() = app.container

    override fun before() {
        AndroidKeyStoreStandIn.install()
        // Compose's test dispatcher resumes the screens' coroutines on the thread that finished a
        // request (a device resumes them on the main thread), so navigation after a network call
        // runs there: lifecycle is told every thread is the main one, as InstantTaskExecutorRule does.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
        // A device keeps one cache directory, Robolectric gives each test its own: FileProvider's
        // process-wide memo of its roots (the update APK's cache/updates/) is dropped between tests.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = StubServer.start(adminEmail = ADMIN_EMAIL, adminPassword = ADMIN_PASSWORD, latestVersionCode = latestVersionCode)
        runBlocking {
            container.settingsStore.setBaseUrl(baseUrl)
            if (signedIn) container.repository.login(baseUrl, ADMIN_EMAIL, ADMIN_PASSWORD, "Robolectric").getOrThrow()
        }
    }

    override fun after() {
        ArchTaskExecutor.getInstance().setDelegate(null)
        server.stop()
    }

    /** Signs a new account up on the server as a person would (the human-check page, then sign-up). */
    fun createUser(email: String, password: String = "password-123", name: String = email.substringBefore('@')) {
        val http = OkHttpClient()
        val page = http.newCall(Request.Builder().url("$baseUrl/turnstile").build()).execute().use { it.body!!.string() }
        val token = Regex("data-token=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val body = """{"email":"$email","password":"$password","displayName":"$name","tosAccepted":true,"turnstileToken":"$token"}"""
        http.newCall(
            Request.Builder().url("$baseUrl/api/mobile/signup")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { check(it.isSuccessful) { "signup failed: ${it.code} ${it.body?.string()}" } }
    }

    companion object {
        const val ADMIN_EMAIL = "admin@example.com"
        const val ADMIN_PASSWORD = "admin-pass-123"
    }
}
