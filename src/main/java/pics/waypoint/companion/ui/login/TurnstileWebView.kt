package pics.waypoint.companion.ui.login

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The server's human-check page in a WebView. The page hands its token to the JavaScript
 * interface `WaypointTurnstile` (`WaypointTurnstile.onToken(token)`); a page that fails to load
 * reports [onFailure]. A new [attempt] value builds a fresh WebView and loads the page again.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TurnstileWebView(
    url: String,
    onToken: (String) -> Unit,
    onFailure: () -> Unit,
    attempt: Int,
    modifier: Modifier = Modifier,
) {
    val currentOnToken by rememberUpdatedState(onToken)
    val currentOnFailure by rememberUpdatedState(onFailure)
    key(attempt) {
        AndroidView(
            modifier = modifier,
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    // The page calls the bridge on a background thread; the callbacks run on the main one.
                    addJavascriptInterface(TurnstileBridge { token -> post { currentOnToken(token) } }, "WaypointTurnstile")
                    webViewClient = object : WebViewClient() {
                        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                            if (request.isForMainFrame) currentOnFailure()
                        }

                        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                            if (request.isForMainFrame) currentOnFailure()
                        }
                    }
                    loadUrl(url)
                }
            },
        )
    }
}

/** The object the page sees as `window.WaypointTurnstile`. */
class TurnstileBridge(private val deliver: (String) -> Unit) {
    @JavascriptInterface
    fun onToken(token: String) = deliver(token)
}
