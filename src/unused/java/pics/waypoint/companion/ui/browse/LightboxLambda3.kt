/*
 * Stores one set of lightbox arguments so that a Composer can call them again as a two-argument
 * function.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer

/**
 * Recompose callback: re-runs [LightboxContent] with the captured arguments.
 */
class LightboxLambda3(
    val index: Int,
    val sections: List<LightboxSection>,
    val insets: WindowInsets,
    val photos: List<LibraryPhoto>,
    val onClose: () -> Unit,
    val seed: Long,
) : Function2<Composer?, Int?, Any?> {
    override fun invoke(composer: Composer?, changed: Int?): Any? {
        // The six stored fields go in by name, and the composer and changed values follow by
        // position, both possibly null; whatever LightboxContent returns is passed back.
        return LightboxContent(
            index = index,
            sections = sections,
            insets = insets,
            photos = photos,
            onClose = onClose,
            seed = seed,
            composer,
            changed
        )
    }
}
