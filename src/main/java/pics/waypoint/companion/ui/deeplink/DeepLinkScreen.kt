/*
 * Accepts an invite or trip-transfer link and shows the outcome. A LaunchedEffect keyed on the
 * link's kind and token calls the matching repository accept method and turns the result into
 * either a trip slug and name or a short error code. Four remembered state values (busy, error,
 * tripName, tripSlug) are written by that effect and read by the UI. The UI shows a spinner, a
 * success view with "Open the trip" and "Done", or an error view whose text comes from errorTitle
 * and errorBody. DeepLinkScreenLabels holds ready-made button label content.
 */
package pics.waypoint.companion.ui.deeplink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pics.waypoint.companion.data.net.WaypointHttpException
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.brand.PinLogo

/**
 * Accepts the invite/transfer from an opened link and then offers "Open the trip".
 * Errors are friendly and name the likely cause.
 */
@Composable
fun DeepLinkScreen(
    container: AppContainer,
    kind: DeepLinkKind,
    token: String,
    onOpenTrip: (slug: String) -> Unit,
    onDone: () -> Unit,
) {
    // busy starts true so the first frame shows the spinner. If it started false, error would be
    // null and the success view would flash with an empty trip name before the effect ran.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var tripName by remember { mutableStateOf("") }
    var tripSlug by remember { mutableStateOf("") }

    // Keyed on kind and token, so a new link cancels the running call and starts over, clearing
    // busy and error. tripName and tripSlug are not reset here; they are only overwritten on the
    // next success.
    LaunchedEffect(kind, token) {
        busy = true
        error = null
        // Both branches map to the same Triple of ok flag, slug and name, so a single
        // onSuccess/onFailure chain handles invites and transfers alike.
        val result = when (kind) {
            DeepLinkKind.INVITE -> container.repository.acceptInvite(token).map {
                Triple(it.ok, it.slug, it.name)
            }

            DeepLinkKind.TRANSFER -> container.repository.acceptTransfer(token).map {
                Triple(it.ok, it.slug, it.name)
            }
        }
        // A response that arrives but has ok false is shown the same way as a 404: the "invalid"
        // title and body.
        result.onSuccess { (ok, slug, name) ->
            if (ok) {
                tripSlug = slug
                tripName = name
            } else {
                error = "invalid"
            }
        }.onFailure { e ->
            val code = (e as? WaypointHttpException)?.code
            error = when (code) {
                403 -> "wrong_account"
                404 -> "invalid"
                409 -> if (kind == DeepLinkKind.TRANSFER) "quota" else "invalid" // transfer over quota
                // The session has ended; the link itself may still be good.
                401 -> "signed_out"
                else -> "network"
            }
        }
        // This runs after either branch. If the effect is cancelled mid-call it never runs, but
        // the restarted effect has already set busy to true again.
        busy = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PinLogo(52.dp)
            Spacer(Modifier.height(24.dp))

            // Branch order matters. busy is checked first, so the success view needs both a
            // finished call and a null error.
            when {
                busy -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(
                        if (kind == DeepLinkKind.INVITE) "Joining the trip…" else "Accepting the trip…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                error == null -> {
                    Text(
                        if (kind == DeepLinkKind.INVITE) "You're in!" else "It's yours",
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        if (kind == DeepLinkKind.INVITE) {
                            "$tripName has been added to your trips."
                        } else {
                            "$tripName now belongs to you — its photos count toward your storage."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(26.dp))
                    // The lambda reads tripSlug when the button is clicked, so it gets the slug
                    // stored by the effect.
                    Button(onClick = { onOpenTrip(tripSlug) }, modifier = Modifier.fillMaxWidth()) {
                        Text("Open the trip")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Done") }
                }

                else -> {
                    // The !! holds because this branch is reached only when busy is false and
                    // error is non-null.
                    Text(
                        errorTitle(error!!, kind),
                        style = MaterialTheme.typography.headlineSmall,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        errorBody(error!!, kind),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(26.dp))
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("OK") }
                }
            }
        }
    }
}

/**
 * Any code not matched here, including "invalid", gets the kind-specific "no longer valid" title.
 * Keep this in step with errorBody.
 */
private fun errorTitle(code: String, kind: DeepLinkKind): String = when (code) {
    "network" -> "Couldn't reach Waypoint"
    "wrong_account" -> "Wrong account"
    "quota" -> "Not enough room"
    "signed_out" -> "You're signed out"
    else -> if (kind == DeepLinkKind.INVITE) "This invite is no longer valid" else "This offer is no longer valid"
}

/**
 * Takes the same codes as errorTitle with the same kind-specific fallback for unmatched codes. The
 * "network" and "signed_out" texts tell the user the link was not used up, so they can tap it
 * again.
 */
private fun errorBody(code: String, kind: DeepLinkKind): String = when (code) {
    "network" -> "Check your connection and tap the link again — nothing has been used up."
    "wrong_account" -> "This link was sent to a different Waypoint account. Sign out and sign back in as that person, then tap the link again."
    "quota" -> "This trip's photos are larger than the space left on your plan. Free some up, or ask the owner to send the offer again once you have room."
    "signed_out" -> "Your session has ended. Sign out in Settings, sign back in, then tap the link again — nothing has been used up."
    else -> if (kind == DeepLinkKind.INVITE) {
        "It may have already been used, been withdrawn, or expired. Ask whoever invited you to send a new one."
    } else {
        "It may have already been accepted, been withdrawn, or expired. Ask the owner to offer it again."
    }
}

/**
 * Each label has a RowScope receiver, so it can be passed directly as the content of a Material3
 * Button or OutlinedButton.
 */
internal object DeepLinkScreenLabels {
    internal val openTripLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open the trip")
    }

    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Not now")
    }

    internal val backToTripsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back to my trips")
    }
}
