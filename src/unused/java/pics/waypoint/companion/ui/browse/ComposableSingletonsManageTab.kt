/*
 * Keeps the fixed text content of the manage tab as composable lambdas built once, so each read of
 * a field returns the same instance rather than a new lambda per composition. Fields with a
 * RowScope receiver fit row-scoped slots such as button content, and the receiverless ones fit
 * plain composable slots.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As an object it has a single instance, created on first access, so all fifteen lambdas are built
 * together then.
 */
internal object `ComposableSingletons$ManageTabKt` {
    /**
     * Lambda №1: membersLabel.
     */
    internal var `lambda$136077882`: @Composable RowScope.() -> Unit = {
        Text(text = "Members")
    }
        /**
         * The private setter lets the module read the field but allows reassignment only inside
         * this object; nothing here reassigns it, so it keeps this lambda.
         */
        private set

    /**
     * Lambda №2: deleteTripLabel.
     */
    internal var `lambda$-839894731`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete trip",
            color = MaterialTheme.colorScheme.error,
        )
    }
        /**
         * The error colour is read from MaterialTheme each time the lambda runs, so it follows
         * whatever theme wraps the caller.
         */
        private set

    /**
     * Lambda №3: deleteLabel.
     */
    internal var `lambda$-860298539`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            color = MaterialTheme.colorScheme.error,
        )
    }
        /**
         * This has the same text and colour as the field above but is a separate instance.
         */
        private set

    /**
     * Lambda №4: cancelDeleteTripLabel.
     */
    internal var `lambda$-770238249`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
        private set

    /**
     * Lambda №5: deleteWarningText.
     */
    internal var `lambda$-210065571`: @Composable () -> Unit = {
        Text(text = "This removes the files and can't be undone.")
    }
        /**
         * With no receiver, it fits slots typed as plain composables rather than row-scoped ones.
         */
        private set

    /**
     * Lambda №6: cancelAltLabel.
     */
    internal var `lambda$2061832128`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
        /**
         * Four fields draw an unstyled Cancel; each is its own instance.
         */
        private set

    /**
     * Lambda №7: deleteTripQuestionText.
     */
    internal var `lambda$1045083653`: @Composable () -> Unit = {
        Text(text = "Delete this trip?")
    }
        private set

    /**
     * Lambda №8: showLabel.
     */
    internal var `lambda$1185662969`: @Composable RowScope.() -> Unit = {
        Text(text = "Show")
    }
        private set

    /**
     * Lambda №9: hideLabel.
     */
    internal var `lambda$-1988828624`: @Composable RowScope.() -> Unit = {
        Text(text = "Hide")
    }
        private set

    /**
     * Lambda №10: deleteOptionLabel.
     */
    internal var `lambda$-1189254095`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Delete",
            color = MaterialTheme.colorScheme.error,
        )
    }
        private set

    /**
     * Lambda №11: cancelVisibilityLabel.
     */
    internal var `lambda$-389679566`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
        private set

    /**
     * Lambda №12: saveLabel.
     */
    internal var `lambda$1026150949`: @Composable RowScope.() -> Unit = {
        Text(text = "Save")
    }
        private set

    /**
     * Lambda №13: cancelEditLabel.
     */
    internal var `lambda$1701311075`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
        private set

    /**
     * Lambda №14: editPhotoLabel.
     */
    internal var `lambda$-505321858`: @Composable () -> Unit = {
        Text(text = "Edit photo")
    }
        private set

    /**
     * Lambda №15: captionLabel.
     */
    internal var `lambda$1016816141`: @Composable () -> Unit = {
        Text(text = "Caption")
    }
        private set
}
