package pics.waypoint.companion.ui.browse

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.flow.first
import pics.waypoint.companion.di.AppContainer

/**
 * The web map at /<slug>/map, opened through the mobile session handoff with
 * `?embed=1`. The page's `.vv-fs` button toggles its own fullscreen and reports
 * the result through the `WaypointNative.onFullscreen` bridge, which drives
 * [onImmersiveChange] so the system bars follow the page's actual state.
 */
@Composable
fun MapTab(container: AppContainer, slug: String, onImmersiveChange: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    var baseUrl by remember { mutableStateOf<String?>(null) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var canGoBack by remember { mutableStateOf(false) }
    var immersive by remember { mutableStateOf(false) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    LaunchedEffect(Unit) { baseUrl = container.settingsStore.flow.first().baseUrl }

    // While the page is fullscreen, back leaves fullscreen; otherwise it walks
    // back through the WebView's history.
    BackHandler(enabled = immersive || canGoBack) {
        // Clicking the page's own button makes it leave fullscreen and report back through the
        // bridge, so `immersive` is cleared by the page rather than set here.
        if (immersive) webView?.evaluateJavascript(
            "document.querySelector('.vv-fs')?.click();", null
        ) else webView?.goBack()
    }

    // The system bars are window-wide, so leave immersive mode when this tab
    // goes away.
    DisposableEffect(Unit) {
        onDispose {
            onImmersiveChange(false)
            webView?.destroy()
            webView = null
        }
    }

    // Until the stored base URL arrives, an empty box holds the space and no WebView is created.
    val base = baseUrl?.trimEnd('/') ?: return Box(Modifier.fillMaxSize())
    val token = container.tokenStore.getToken()
    val host = runCatching { android.net.Uri.parse(base).host }.getOrNull()

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            CookieManager.getInstance().setAcceptCookie(true)
            WebView(ctx).also { wv ->
                webView = wv
                wv.settings.javaScriptEnabled = true
                wv.settings.domStorageEnabled = true
                wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                // Third-party cookies are accepted per WebView, so this has to run on the new
                // instance and cannot move to the factory's opening line.
                CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
                wv.addJavascriptInterface(
                    object {
                        @JavascriptInterface
                        fun onFullscreen(on: Boolean) {
                            // @JavascriptInterface methods run on a WebView background thread, so
                            // state and the callback are posted to the main looper before touching
                            // Compose state or window flags.
                            mainHandler.post {
                                immersive = on
                                onImmersiveChange(on)
                            }
                        }
                    },
                    "WaypointNative",
                )
                wv.webViewClient = object : WebViewClient() {
                    // Keep navigation to our own host inside the WebView; hand
                    // everything else to the system.
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean {
                        val loaded = request.url.host
                        // Only an exact host match stays in the WebView; if the base URL has no
                        // parsable host, every navigation goes to the system.
                        if (host != null && loaded == host) return false
                        // Returning true in every case cancels the WebView load even when no
                        // activity can handle the URL; runCatching swallows that failure.
                        return runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, request.url)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }.let { true }
                    }

                    // Track whether back can step through the WebView's history.
                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        canGoBack = view.canGoBack()
                    }
                }
                // The session endpoint is loaded first so the bearer token can become a cookie;
                // the map path goes in `next`, encoded so its `?embed=1` stays part of the value
                // rather than a second query parameter.
                val mapUrl = "$base/api/mobile/session?next=${android.net.Uri.encode("/$slug/map?embed=1")}"
                // A null or blank token sends no Authorization header at all, rather than an empty
                // "Bearer ".
                val headers = if (token.isNullOrBlank()) emptyMap()
                              else mapOf("Authorization" to "Bearer $token")
                wv.loadUrl(mapUrl, headers)
            }
        },
    )
}
