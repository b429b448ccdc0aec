package pics.waypoint.companion.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each lambda is created once here, so passing it as a slot keeps the same instance across
 * recompositions.
 */
private object SearchScreenComposables {
    val TitleLambda: @Composable () -> Unit = { Text("Search photos", fontWeight = FontWeight.Bold) }

    val BackIconLambda: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

    val Placeholder = "Try \u201cfood\u201d, \u201ca cat\u201d, \u201cold ruins\u201d\u2026"
    val PlaceholderLambda: @Composable () -> Unit = { Text(Placeholder) }

    /**
     * The search icon has no content description because it only decorates the field, so screen
     * readers skip it.
     */
    val SearchIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }

    val ClearIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Clear") }
}
