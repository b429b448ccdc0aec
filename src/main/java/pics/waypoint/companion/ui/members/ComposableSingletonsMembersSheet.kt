package pics.waypoint.companion.ui.members

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value is a pre-built composable slot body, created once at file load and shared by every
 * composition rather than rebuilt per recomposition. The key is the group identity the runtime
 * uses for this body; tracked = false means the body captures no state, so it is never marked for
 * recomposition on its own.
 */
internal val lambda_1 = composableLambdaInstance(
    key = -1433452696,
    tracked = false,
    block = @Composable fun RowScope.() { Text(text = "Copy") }
)

/**
 * The 18.dp height keeps the share icon in line with the button text, and the 6.dp spacer
 * separates the icon from the label.
 */
internal val lambda_2 = composableLambdaInstance(
    key = 1767248977,
    tracked = false,
    block = @Composable fun RowScope.() { Icon(imageVector = Icons.Filled.Share, contentDescription = null, modifier = Modifier.height(18.dp)) ;Spacer(modifier = Modifier.width(6.dp)) ;Text(text = "Send\u2026") }
)

internal val lambda_3 = composableLambdaInstance(
    key = 382346390,
    tracked = false,
    block = @Composable { Text(text = "Email") }
)

internal val lambda_4 = composableLambdaInstance(
    key = -682620841,
    tracked = false,
    block = @Composable { Text(text = "them@example.com") }
)

/**
 * The error colour marks Confirm as destructive. The pair of lambda_8 and lambda_9 repeats it with
 * different keys, so each body stays a distinct group.
 */
internal val lambda_5 = composableLambdaInstance(
    key = 1800392209,
    tracked = false,
    block = @Composable fun RowScope.() { Text(text = "Confirm", color = MaterialTheme.colorScheme.error) }
)

internal val lambda_6 = composableLambdaInstance(
    key = -514789318,
    tracked = false,
    block = @Composable fun RowScope.() { Text(text = "Cancel") }
)

internal val lambda_7 = composableLambdaInstance(
    key = -1872107902,
    tracked = false,
    block = @Composable { Text(text = "Remove") }
)

internal val lambda_8 = composableLambdaInstance(
    key = 728436458,
    tracked = false,
    block = @Composable fun RowScope.() { Text(text = "Confirm", color = MaterialTheme.colorScheme.error) }
)

internal val lambda_9 = composableLambdaInstance(
    key = -704634797,
    tracked = false,
    block = @Composable fun RowScope.() { Text(text = "Cancel") }
)

internal val lambda_10 = composableLambdaInstance(
    key = 2086850715,
    tracked = false,
    block = @Composable { Text(text = "Revoke") }
)
