/*
 * Lambda that takes a Composer and a changed flag and passes its stored scope, actions, slug,
 * content callback, subtitle, notify callback and two states, plus both arguments, to
 * manageTabLambda9.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ManageTabLambda9(
    private val scope: CoroutineScope,
    private val actions: ManageActions,
    private val slug: String,
    private val content: (Any?, Any?) -> Unit,
    private val subtitle: String,
    private val notify: (Any?) -> Unit,
    private val first: MutableState<*>,
    private val second: MutableState<*>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        manageTabLambda9(scope, actions, slug, content, subtitle, notify, first, second, composer, changed)
    }
}
