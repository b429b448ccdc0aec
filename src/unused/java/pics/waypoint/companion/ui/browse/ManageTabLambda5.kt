/*
 * Lambda that takes a Composer and a changed flag, holding a scope, actions, slug, callback and
 * five states; each call passes those captures, followed by the composer and changed values, to
 * manageTabLambda5.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ManageTabLambda5(
    private val scope: CoroutineScope,
    private val actions: ManageActions,
    private val slug: String,
    private val callback: (Any?) -> Unit,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val third: MutableState<*>,
    private val fourth: MutableState<*>,
    private val fifth: MutableState<*>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        manageTabLambda5(scope, actions, slug, callback, first, second, third, fourth, fifth, composer, changed)
    }
}
