package pics.waypoint.companion.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * `Icons.AutoMirrored.Filled.ArrowBack` used as the close affordance in the
 * Cover-Photo-picker top bar.
 */
internal val closeIconLambda: @Composable () -> Unit = @Composable {
	// The auto-mirrored arrow flips in right-to-left layouts, and the onBackground tint matches
	// the icon to the theme's foreground colour.
	Icon(
		Icons.AutoMirrored.Filled.ArrowBack,
		contentDescription = "Close",
		tint = MaterialTheme.colorScheme.onBackground,
	)
}
