package pics.waypoint.companion.data.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.OkHttpClient

/**
 * Http-client factory for Android. Builds a Ktor client on the OkHttp engine,
 * reusing the caller's preconfigured OkHttpClient, then applies the shared
 * defaults.
 */
fun waypointHttpClient(preconfigured: OkHttpClient): HttpClient =
    HttpClient(OkHttp) {
        engine {
            // Hands our OkHttpClient to Ktor instead of letting the engine build its own.
            this.preconfigured = preconfigured
        }
        // Runs after engine setup so shared defaults apply on every platform.
        waypointDefaults()
    }
