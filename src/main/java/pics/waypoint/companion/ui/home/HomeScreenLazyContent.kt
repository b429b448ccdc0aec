package pics.waypoint.companion.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.di.AppContainer

/**
 * Bundles the home screen's states, container, scope and context so the lazy list body can be
 * passed as a LazyListScope lambda; invoking it only forwards every field, in order, to
 * lazyContent.
 */
private class HomeScreenLazyContent(
    private val state0: State<*>,
    private val state1: State<*>,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val state4: MutableState<*>,
    private val callback5: (Any?) -> Any?,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val context: Context,
    private val state10: MutableState<*>,
) : (LazyListScope) -> Any? { override fun invoke(p1: LazyListScope): Any? = lazyContent(state0, state1, container, scope, state4, callback5, state6, state7, state8, context, state10, p1) }
