package pics.waypoint.companion.browse

import android.content.ComponentName
import androidx.activity.ComponentActivity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pics.waypoint.companion.Backend
import pics.waypoint.companion.DeviceLibrary
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.VacationDto

/** The manifest isn't merged here, so the compose rule's host activity is declared to the package manager. */
fun hostComposeActivity() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
}

fun Backend.newTrip(name: String): VacationDto = runBlocking { container.repository.createVacation(name).getOrThrow() }

/** Uploads a photo to [slug] as the signed-in account, the way the server receives one. */
fun Backend.uploadPhoto(slug: String, takenAt: String = "2024:03:05 10:00:00") {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("file", "p.jpg", DeviceLibrary.jpeg(takenAt = takenAt).toRequestBody("image/jpeg".toMediaType())).build()
    val req = Request.Builder().url("$baseUrl/api/mobile/$slug/upload").post(body)
        .header("Idempotency-Key", UUID.randomUUID().toString())
        .header("Authorization", "Bearer ${container.tokenStore.getToken()}").build()
    OkHttpClient().newCall(req).execute().use { check(it.isSuccessful) { "upload failed: ${it.code}" } }
}

fun Backend.photos(slug: String): List<PhotoDto> = runBlocking { container.repository.photos(slug, manage = true).getOrThrow().photos }

fun Backend.signIn(email: String, password: String) =
    runBlocking { container.repository.login(baseUrl, email, password, "Robolectric").getOrThrow() }

/** Signs [email] up, has the admin invite it to [slug] as [role], and leaves the app signed in as it. */
fun Backend.joinAs(email: String, role: String, slug: String) {
    createUser(email, "password-123")
    val link = runBlocking { container.repository.createInvite(slug, email, role).getOrThrow().link }
    signIn(email, "password-123")
    runBlocking { container.repository.acceptInvite(link.substringAfterLast('/')).getOrThrow() }
}
