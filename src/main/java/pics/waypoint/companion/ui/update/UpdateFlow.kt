/*
 * Draws an in-app update control and a full-screen blocker that hosts it. UpdateButton reads the
 * update manager's state flow and draws one of five views in the same slot. Its local startFlow
 * chooses between opening a browser page, asking for the install-unknown-apps permission, and
 * launching a download-and-install coroutine. Retry calls reset on the manager before running
 * startFlow again. UpdateRequiredScreen wraps the button and, when the gate has no full response,
 * builds a minimal one from the gate's own fields.
 */
package pics.waypoint.companion.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.UpdateGate
import pics.waypoint.companion.data.UpdateManager
import pics.waypoint.companion.data.net.AppVersionResponse

/**
 * Single Compose button that owns the entire update flow: tap → if the
 * install permission is missing, surface a dialog explaining the
 * one-time setting and a button that opens the system grant screen →
 * return → tap again → progress % → system install prompt.
 *
 * Special case — when [info.downloadUrl] is blank, the button opens
 * [info.updateUrl] (or a default install page) in the browser instead
 * of downloading and installing in-app.
 */
@Composable
fun UpdateButton(
    updateManager: UpdateManager,
    info: AppVersionResponse,
    modifier: Modifier = Modifier,
    label: String = defaultLabel(info),
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collecting the flow here recomposes the button on each state the manager publishes, so
    // progress and failures replace the button in place.
    val state by updateManager.state.collectAsState()
    // Held with remember, so the dialog flag survives recomposition but not a configuration change
    // such as rotation.
    var showPermDialog by remember { mutableStateOf(false) }

    // Shared by the Idle and Retry buttons. The blank-URL check comes first, so the browser path
    // never asks for the install permission.
    fun startFlow() {
        val blankDownload = info.downloadUrl.isBlank()
        if (blankDownload) {
            // No download URL: open the update page in the browser.
            runCatching {
                // A blank update URL falls back to the fixed install page, so the intent always
                // has a target.
                val url = info.updateUrl.ifBlank { "https://app-updates.example/install" }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // NEW_TASK lets the intent start even when the composition's context is not an
                // Activity. runCatching swallows a failed start, for example when no app handles
                // the link, so the tap does nothing instead of crashing.
                ctx.startActivity(intent)
            }
            return
        }
        // Without the permission the flow stops here. The user returns from settings and taps
        // again, which re-enters startFlow and rechecks canInstall.
        if (!updateManager.canInstall()) {
            showPermDialog = true
            return
        }
        // Launched in the composition's scope, so the download coroutine is cancelled if this
        // button leaves the composition.
        scope.launch { updateManager.downloadAndInstall(info) }
    }

    // Each update state renders in the same slot.
    when (val s = state) {
        is UpdateManager.State.Downloading -> {
            Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
                // A negative pct means the total is unknown, so the bar runs indeterminate and the
                // label reads "Downloading…". Otherwise pct is scaled to the 0..1 range the
                // indicator takes, so 42 draws 0.42 and reads "42%".
                if (s.pct < 0) {
                    LinearProgressIndicator(modifier = Modifier.weight(1f))
                } else {
                    LinearProgressIndicator(
                        progress = { s.pct / 100f },
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    if (s.pct < 0) "Downloading…" else "${s.pct}%",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        UpdateManager.State.Verifying -> {
            Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
                LinearProgressIndicator(modifier = Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                Text("Checking…", style = MaterialTheme.typography.labelMedium)
            }
        }
        UpdateManager.State.AwaitingInstall -> {
            // Tapping again reruns the download and install.
            Button(onClick = { scope.launch { updateManager.downloadAndInstall(info) } }, modifier = modifier) {
                Text("Finish install…")
            }
        }
        is UpdateManager.State.Failed -> {
            Column(modifier = modifier) {
                // Retry goes through startFlow, so it repeats the blank-URL and permission checks.
                // The AwaitingInstall button calls downloadAndInstall directly instead.
                Button(onClick = { updateManager.reset(); startFlow() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Retry update")
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    s.reason,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        UpdateManager.State.Idle -> {
            // The label is defaultLabel(info) unless the caller passes its own.
            Button(onClick = { startFlow() }, modifier = modifier) { Text(label) }
        }
    }

    // The dialog closes itself before opening settings and does not track whether the permission
    // was granted; the next tap checks canInstall again.
    if (showPermDialog) {
        AlertDialog(
            onDismissRequest = { showPermDialog = false },
            title = { Text("Allow installs from this app") },
            text = {
                Text(
                    "Android needs the \"Install unknown apps\" permission " +
                        "for the Waypoint Companion before it can install " +
                        "an update. We'll send you to the right setting — " +
                        "toggle it on, then come back here.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showPermDialog = false
                    runCatching { ctx.startActivity(updateManager.installPermissionIntent()) }
                }) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(onClick = { showPermDialog = false }) { Text("Cancel") }
            },
        )
    }
}

private fun defaultLabel(info: AppVersionResponse): String {
    // The size is shown in whole mebibytes by integer division, so 15,728,640 bytes gives 15 and
    // the label reads "Update to 2.1 · 15 MB". A size of zero or less adds nothing.
    val size = if (info.apkSizeBytes > 0) {
        " · ${info.apkSizeBytes / (1024 * 1024)} MB"
    } else ""
    // A blank version name falls back to plain "Update", still followed by any size suffix.
    return (if (info.latestVersionName.isBlank()) "Update" else "Update to ${info.latestVersionName}") + size
}

/** Shown instead of the app while [UpdateGate.required] is set: the server's message and the update. */
@Composable
fun UpdateRequiredScreen(updateManager: UpdateManager, gate: UpdateGate.Info) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Update required", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            // A blank server message is replaced with a generic unsupported-version notice.
            Text(
                gate.message.ifBlank { "This version of the app is no longer supported. Please update." },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(26.dp))
            // Without a full response, only message, updateUrl and latestVersionName are set.
            // Every other field keeps its constructor default, so the button's path depends on the
            // default downloadUrl.
            UpdateButton(
                updateManager,
                gate.full ?: AppVersionResponse(message = gate.message, updateUrl = gate.updateUrl, latestVersionName = gate.latestVersionName),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

internal object UpdateFlowLabels {
    @JvmField
    val continueInstallingLabel: @Composable RowScope.() -> Unit = {
        Text("Continue installing")
    }

    @JvmField
    val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again")
    }

    @JvmField
    val openSettingLabel: @Composable RowScope.() -> Unit = {
        Text("Open setting")
    }

    @JvmField
    val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    @JvmField
    val permissionTitle: @Composable () -> Unit = {
        Text("One-time permission")
    }

    @JvmField
    val permissionText: @Composable () -> Unit = {
        Text(
            "To update itself, Waypoint needs Android's \"install unknown apps\" " +
                "permission — a one-time toggle for this app only. You'll be taken to " +
                "the setting; flip it on, come back, and tap Update again.",
        )
    }
}
