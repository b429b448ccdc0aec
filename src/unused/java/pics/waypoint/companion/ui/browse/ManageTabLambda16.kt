/*
 * No-argument callback that holds a scope, four states, the actions, slug and callback, and passes
 * all of them in that order to manageTabLambda16 on each call.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ManageTabLambda16(
    private val scope: CoroutineScope,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val third: MutableState<*>,
    private val fourth: MutableState<*>,
    private val actions: ManageActions,
    private val slug: String,
    private val callback: (Any?) -> Unit,
) : Function0<kotlin.Unit> {

    override fun invoke() {
        manageTabLambda16(scope, first, second, third, fourth, actions, slug, callback)
    }
}
