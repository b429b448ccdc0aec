/*
 * Shows a dialog that gathers a star rating and a note, sends them through the caller's suspend
 * function, and swaps to a thank-you view once that call returns. Five remembered state values
 * pick the title, body and buttons: busy blocks dismissal and resending while a send runs, error
 * shows a message under the field, and done replaces the form with the confirmation. Outside
 * dismissal, Close and Done each call onDone.
 */
package pics.waypoint.companion.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Feedback: a 1–5 star rating and/or a free-text message, handed to [sendFeedback].
 *  Closing it sends nothing. */
@Composable
fun FeedbackDialog(
    sendFeedback: suspend (rating: Int?, message: String) -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Zero means no star is chosen and is sent as null.
    var rating by remember { mutableStateOf(0) }
    var message by remember { mutableStateOf("") }
    // Set before the coroutine starts and cleared in both result branches, so the dialog can't be
    // dismissed and Send stays disabled for the whole request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!busy) onDone() },
        title = { Text(if (done) "Thanks! \uD83D\uDE4C" else "Send feedback") },
        text = {
            if (done) {
                Text("Thanks — we read every note.")
            } else {
                Column {
                    Text("How's Waypoint working for you?", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(10.dp))
                    Row {
                        // Tapping star i sets rating to i and lights every star up to i, so
                        // tapping the third tints three; it also clears any shown error.
                        for (i in 1..5) {
                            Text(
                                text = "★",
                                fontSize = 32.sp,
                                color = if (i <= rating) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                                modifier = Modifier
                                    .clickable { rating = i; error = null }
                                    .padding(horizontal = 3.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Input is cut to 4000 characters, and editing clears a previous error.
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it.take(4000); error = null },
                        label = { Text("Ideas, requests, ways we can improve…") },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Appears only after a failed send, below the text field.
                    error?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            if (done) {
                // After success this is the only button, since the Close button is hidden once
                // done.
                TextButton({ onDone() }) { Text("Done") }
            } else {
                // Enabled only when idle and either a star is chosen or the message has non-blank
                // text, so rating 0 with "   " keeps Send disabled.
                TextButton(
                    onClick = {
                        busy = true; error = null
                        scope.launch {
                            // Any exception from sendFeedback goes to onFailure, which leaves the
                            // rating and text in place so the user can retry.
                            runCatching {
                                // With rating 0 and message "  hi ", this sends null and "hi".
                                sendFeedback(if (rating > 0) rating else null, message.trim())
                            }.onSuccess {
                                busy = false
                                done = true
                            }.onFailure {
                                busy = false
                                error = "Couldn't send — please try again."
                            }
                        }
                    },
                    enabled = !busy && (rating > 0 || message.isNotBlank()),
                ) { Text(if (busy) "Sending…" else "Send") }
            }
        },
        dismissButton = {
            if (!done) TextButton({ onDone() }, enabled = !busy) { Text("Close") }
        },
    )
}
