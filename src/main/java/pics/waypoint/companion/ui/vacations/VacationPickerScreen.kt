/*
 * Shows a screen that loads the user's vacations once, lists only those where the user is admin or
 * uploader, and lets them pick one or create a new trip by name. Picking a trip and creating one
 * both go through activateVacation, and onDone is called only after it returns. Remembered Compose
 * state drives the screen: loading, error and vacations control the list area, while showDialog,
 * name, creating and createError control the create dialog. Button labels and the dialog title are
 * composable values declared at the end of the file.
 */
package pics.waypoint.companion.ui.vacations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.net.VacationDto
import pics.waypoint.companion.di.AppContainer

/** Makes [vacation] the trip that Vacation Mode uploads to and shares live location with. */
private suspend fun activateVacation(container: AppContainer, vacation: VacationDto) {
    // The settings write comes first and the refresh follows, both in sequence within the caller's
    // coroutine.
    container.settingsStore.setSelectedVacation(vacation.slug, vacation.name)
    container.tripLocation.refresh()
}

@Composable
fun VacationPickerScreen(
    container: AppContainer,
    onDone: () -> Unit,
) {
    // This scope is tied to the composition, so coroutines launched from taps are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Starts true so the spinner shows until the first fetch returns.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var vacations by remember { mutableStateOf<List<VacationDto>>(emptyList()) }
    var showDialog by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    // Kept apart from error so a failed create is shown inside the dialog and the list below stays
    // as it was.
    var createError by remember { mutableStateOf<String?>(null) }

    // The Unit key runs the fetch once when the screen enters composition, not on each
    // recomposition, and the screen offers no retry.
    LaunchedEffect(Unit) {
        val result = container.repository.vacations()
        // Cleared before either branch, so both success and failure leave the spinner.
        loading = false
        result
            .onSuccess {
                // Only trips the user may upload to are offered.
                vacations = it.vacations.filter { v ->
                    v.role == "admin" || v.role == "uploader"
                }
            }
            .onFailure {
                // The fallback text means a failure always sets a non-null error, which selects
                // the error branch below.
                error = it.message ?: "Could not load vacations"
            }
    }

    Scaffold { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(20.dp)) {
            Text(text = "Choose a vacation", style = MaterialTheme.typography.headlineSmall)
            Text(
                text = "Photos will upload here while Vacation Mode is on.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))

            // Opening the dialog resets the name and any earlier create error, so a previous
            // attempt does not carry over.
            Button(
                onClick = {
                    name = ""
                    createError = null
                    showDialog = true
                },
                modifier = Modifier.fillMaxWidth(),
                content = newTripButtonLabel,
            )
            Spacer(Modifier.height(16.dp))

            // Branch order matters: loading wins, then error, then empty. For example, a
            // successful fetch whose trips all have the role "viewer" filters to an empty list and
            // shows the "No trips yet" text, not an error.
            when {
                loading -> CircularProgressIndicator()
                error != null -> Text(
                    text = error.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                )
                vacations.isEmpty() -> Text(
                    text = "No trips yet. Tap “New trip” to create your first one.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> LazyColumn {
                    items(vacations) { vacation ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The chosen trip is stored as the upload target and live
                                    // location follows it. Repeated taps can each launch this.
                                    scope.launch {
                                        activateVacation(container, vacation)
                                        onDone()
                                    }
                                }
                                .padding(vertical = 12.dp),
                        ) {
                            // Falls back to the slug when the vacation has no name.
                            Text(
                                text = vacation.name ?: vacation.slug,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Only the first character is upper-cased, so "uploader" is shown as
                            // "Uploader".
                            Text(
                                text = vacation.role.replaceFirstChar { it.uppercase() },
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and is composed only while showDialog is true.
    if (showDialog) {
        // Dismissal is ignored while creating, so the dialog stays open until createVacation
        // returns.
        AlertDialog(
            onDismissRequest = { if (!creating) showDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !creating && name.isNotBlank(),
                    onClick = {
                        creating = true
                        createError = null
                        scope.launch {
                            // The name is sent as typed, including any surrounding spaces; the
                            // confirm button only blocks names that are entirely blank.
                            container.repository.createVacation(name)
                                .onSuccess {
                                    creating = false
                                    showDialog = false
                                    // The dialog is closed before activation completes, and onDone
                                    // runs only after activateVacation returns.
                                    activateVacation(container, it)
                                    onDone()
                                }
                                .onFailure {
                                    // Resetting creating re-enables both buttons, so the user can
                                    // retry or cancel.
                                    creating = false
                                    createError = it.message ?: "Could not create trip"
                                }
                        }
                    },
                ) { Text(if (creating) "Creating…" else "Create") }
            },
            dismissButton = {
                TextButton(
                    enabled = !creating,
                    onClick = { showDialog = false },
                    content = cancelButtonLabel,
                )
            },
            title = newTripTitle,
            text = {
                Column {
                    // take(80) truncates input, so pasting 100 characters keeps only the first 80.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = tripNameLabel,
                        singleLine = true,
                    )
                    // Appears only after a failed create, and is cleared when Create is tapped
                    // again.
                    if (createError != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = createError.orEmpty(),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}

/**
 * The RowScope receiver matches the type of the Button and TextButton content slots.
 */
internal val newTripButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("New trip")
}

internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Cancel")
}

/**
 * The title and label slots take plain composable lambdas with no RowScope receiver.
 */
internal val newTripTitle: @Composable () -> Unit = @Composable {
    Text("New trip")
}

internal val tripNameLabel: @Composable () -> Unit = @Composable {
    Text("Trip name")
}
