package pics.waypoint.companion.ui.home

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pics.waypoint.companion.di.AppContainer

/**
 * Holds everything the padded home body needs and acts as a (PaddingValues, Composer?, Int)
 * function; invoke forwards all twenty fields in declaration order, then the padding, composer and
 * changed-flags int, to paddingContent. The argument order must match paddingContent's parameters
 * exactly, since many share the same MutableState type.
 */
private class HomeScreenPaddedContent(
    private val action0: () -> Unit,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: State<*>,
    private val state9: State<*>,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val callback12: (Any?) -> Any?,
    private val context: Context,
    private val state14: MutableState<*>,
    private val state15: MutableState<*>,
    private val state16: MutableState<*>,
    private val state17: MutableState<*>,
    private val state18: MutableState<*>,
    private val state19: MutableState<*>,
) : (PaddingValues, Composer?, Int) -> Any? { override fun invoke(p1: PaddingValues, p2: Composer?, p3: Int): Any? = paddingContent(action0, action1, action2, state3, state4, state5, state6, state7, state8, state9, container, scope, callback12, context, state14, state15, state16, state17, state18, state19, p1, p2, p3) }
