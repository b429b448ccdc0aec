package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These are shared labels for the upload tab, kept as fixed instances so recomposition does not
 * create new lambdas.
 */
internal object `ComposableSingletons$UploadTabKt` {
    /**
     * Lambda №1: chooseMoreLabel.
     */
    internal var `lambda$9454988`: @Composable RowScope.() -> Unit = {
        Text(text = "Choose more")
    }
        private set

    /**
     * Lambda №2: uploadLabel.
     */
    internal var `lambda$1360065181`: @Composable RowScope.() -> Unit = {
        Text(text = "Upload")
    }
        private set

    /**
     * Lambda №3: cancelUploadLabel.
     */
    internal var `lambda$2103437164`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
        private set

    /**
     * Lambda №4: aiCaptioningQuestionText.
     */
    internal var `lambda$1086688689`: @Composable () -> Unit = {
        Text(text = "Use AI captioning?")
    }
        /**
         * This has no RowScope receiver, so it fits a title or text slot rather than a button.
         */
        private set
}
