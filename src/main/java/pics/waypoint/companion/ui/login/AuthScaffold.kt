/*
 * Frames every auth screen in one scrolling, centered column: the wordmark, a bold title that
 * reports taps to its caller, and the screen's own form in a width-capped inner column. The two
 * color helpers give those forms the same coral focus and coral buttons. Each screen only supplies
 * its title, an optional tap handler and its fields.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pics.waypoint.companion.ui.brand.WaypointWordmark
import pics.waypoint.companion.ui.theme.brandCoral

/**
 * The branded frame of the sign-in, sign-up and reset screens: the wordmark, a title that
 * reports taps (the sign-in screen counts them), and the form below it, scrolling when tall.
 */
@Composable
fun AuthScaffold(
    title: String,
    onTitleTap: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scroll modifier comes before the padding, so the 24dp/48dp padding sits inside the
    // scrolled content and scrolls away with it, while the background fills the whole screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        WaypointWordmark()
        Spacer(Modifier.height(28.dp))
        // The title is clickable even with the default no-op handler. indication = null drops the
        // ripple so taps leave no visible trace, and the remembered interaction source stays the
        // same across recompositions.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onTitleTap,
            ),
        )
        Spacer(Modifier.height(20.dp))
        // Caps the form at 420dp on wide screens, and the outer column's horizontal centering
        // keeps it in the middle. The caller's content runs in this inner column's scope.
        Column(Modifier.widthIn(max = 420.dp), content = content)
    }
}

/** Outlined fields with the coral focus of the auth screens. */
@Composable
fun authFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = brandCoral,
    focusedLabelColor = brandCoral,
    cursorColor = brandCoral,
)

/** The coral primary button of the auth screens. */
@Composable
fun coralButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = brandCoral,
    contentColor = Color.White,
)
