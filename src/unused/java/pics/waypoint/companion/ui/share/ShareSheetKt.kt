/*
 * Holds fixed Compose lambdas that draw the text and icon for a share screen's buttons and input
 * fields, stored once so callers reuse them as slot content. Lambdas with a RowScope receiver
 * match row-based button content slots; the plain no-argument ones match text field label and
 * placeholder slots. No state is shared, so the order of use does not matter.
 */
package pics.waypoint.companion.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * None of the lambdas use their RowScope receiver; it is there only so the types match row-scoped
 * slots.
 */
@Suppress("UnusedReceiverParameter")
object ShareSheetKt {
  val copyLabel:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Copy") }

  val shareButtonContent:
    @Composable
    RowScope.() -> Unit =
    @Composable {
      // With a null content description the icon is treated as decorative, and the text beside it
      // names the action.
      Icon(Icons.Filled.Share, null, Modifier.height(18.dp))
      // A 6 dp gap separates the 18 dp icon from the text.
      Spacer(Modifier.width(6.dp))
      Text("Share…")
    }

  val justMyPhotosLabel:
    @Composable
    () -> Unit =
    @Composable { Text("Just my photos") }

  val wholeTripLabel:
    @Composable
    () -> Unit =
    @Composable { Text("Whole trip (owner approves)") }

  val labelFieldLabel:
    @Composable
    () -> Unit =
    @Composable { Text("Label (who’s it for?)") }

  val labelFieldPlaceholder:
    @Composable
    () -> Unit =
    @Composable { Text("e.g. Mom") }

  val pinFieldLabel:
    @Composable
    () -> Unit =
    @Composable { Text("PIN (4–8 digits)") }

  val emailFieldLabel:
    @Composable
    () -> Unit =
    @Composable { Text("Email it to (optional)") }

  val emailFieldPlaceholder:
    @Composable
    () -> Unit =
    @Composable { Text("friend@example.com") }

  val confirmEmailLabel:
    @Composable
    () -> Unit =
    @Composable { Text("Confirm email") }

  val retypeEmailPlaceholder:
    @Composable
    () -> Unit =
    @Composable { Text("type it again") }

  /**
   * The error colour is read from the current MaterialTheme during composition, so it follows the
   * caller's theme.
   */
  val confirmDenyText:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Confirm deny", color = MaterialTheme.colorScheme.error) }

  val cancelTextButton:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Cancel") }

  val approveButtonText:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Approve") }

  val denyButtonText:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Deny") }

  /**
   * This one shares the error tint with confirmDenyText, unlike the untinted Approve, Deny and
   * Cancel texts.
   */
  val confirmTextButton:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Confirm", color = MaterialTheme.colorScheme.error) }

  val cancelConfirmButton:
    @Composable
    RowScope.() -> Unit =
    @Composable { Text("Cancel") }
}
