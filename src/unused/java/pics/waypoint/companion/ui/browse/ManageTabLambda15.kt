/*
 * Wraps manageTabLambda15 as a no-argument callback, holding the scope, two states, actions, slug,
 * flag and callback so that each call passes them on unchanged.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ManageTabLambda15(
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val actions: ManageActions,
    private val slug: String,
    private val flag: Boolean,
    private val otherState: MutableState<*>,
    private val callback: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        manageTabLambda15(scope, state, actions, slug, flag, otherState, callback)
    }
}
