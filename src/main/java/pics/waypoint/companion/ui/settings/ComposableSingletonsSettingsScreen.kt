package pics.waypoint.companion.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed button labels and dialog texts shared by the settings screen.
internal object ComposableSingletonsSettingsScreen {
    /**
     * Each label takes a RowScope receiver so it fits a button's content slot. Being a val on an
     * object, one lambda instance is reused on every recomposition instead of being rebuilt.
     */
    val shareWhileOnVacationLabel: @Composable (RowScope.() -> Unit) = {
        Text("Share while on vacation")
    }
    val notNowLabel: @Composable (RowScope.() -> Unit) = {
        Text("Not now")
    }
    /**
     * The title and message have no RowScope receiver, so they fit plain slots such as a dialog's
     * title and text.
     */
    val shareLocationTitle: @Composable (() -> Unit) = {
        Text("Share your live location?")
    }
    /**
     * The blank line from the two newlines splits the message into two paragraphs.
     */
    val shareLocationMessage: @Composable (() -> Unit) = {
        Text("Trip members can see where you are on the trip map while Vacation Mode is on \u2014 handy for finding each other on the go.\n\nOnly people on your trip ever see it (never share links), it updates gently to save battery, and it stops the moment Vacation Mode turns off. You can change this any time in Settings.")
    }
    val syncNowLabel: @Composable (RowScope.() -> Unit) = {
        Text("Sync now")
    }
    val clearLabel: @Composable (RowScope.() -> Unit) = {
        Text("Clear")
    }
    val openLabel: @Composable (RowScope.() -> Unit) = {
        Text("Open")
    }
    val changeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Change")
    }
    val openLabel2: @Composable (RowScope.() -> Unit) = {
        Text("Open")
    }
    val openLabel3: @Composable (RowScope.() -> Unit) = {
        Text("Open")
    }
    val useProductionLabel: @Composable (RowScope.() -> Unit) = {
        Text("Use Production")
    }
    val useStagingLabel: @Composable (RowScope.() -> Unit) = {
        Text("Use Staging")
    }
    /**
     * The escape pair is a single emoji written as a surrogate pair, and the two spaces that
     * follow set it apart from the words.
     */
    val howToUseLabel: @Composable (RowScope.() -> Unit) = {
        Text("\ud83d\udcd6  How to use Waypoint")
    }
    val sendFeedbackLabel: @Composable (RowScope.() -> Unit) = {
        Text("\ud83d\udcac  Send feedback")
    }
    val privacyPolicyLabel: @Composable (RowScope.() -> Unit) = {
        Text("Privacy Policy")
    }
    val termsOfServiceLabel: @Composable (RowScope.() -> Unit) = {
        Text("Terms of Service")
    }
    val signOutLabel: @Composable (RowScope.() -> Unit) = {
        Text("Sign out")
    }
    val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Back")
    }
    val switchLabel: @Composable (RowScope.() -> Unit) = {
        Text("Switch")
    }
    val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }
}
