package pics.waypoint.companion.ui

import androidx.compose.runtime.Composable
import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory

/**
 * Sets Coil 3's app-wide singleton ImageLoader, configured with a Ktor network fetcher.
 */
@Composable
fun SetUpWaypointImageLoader() {
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context).components {
            // Registering the Ktor fetcher for Uri lets network URLs load through Ktor rather than
            // Coil's default fetcher.
            add(KtorNetworkFetcherFactory(), Uri::class)
        }.build()
    }
}
