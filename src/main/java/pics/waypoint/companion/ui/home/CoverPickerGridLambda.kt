/*
 * Captures a vacation, a coroutine scope, a cover-setting call, a completion callback and two
 * mutable states, then on each call forwards all of them, together with the receiving
 * LazyGridScope, to coverPickerGridContent and returns its result.
 */
package pics.waypoint.companion.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import pics.waypoint.companion.data.net.VacationDto

public class CoverPickerGridLambda(
  private val vacation: VacationDto,
  private val scope: CoroutineScope,
  private val setCover: suspend (String, String) -> Unit,
  private val onDone: (changed: Boolean) -> Unit,
  private val env: MutableState<Boolean>,
  private val set: MutableState<Any?>,
) : Function1<LazyGridScope, Any?> {
  /**
   * No state is copied, so later writes to env or set made elsewhere are seen here.
   */
  public override fun invoke(gridScope: LazyGridScope): Any? = coverPickerGridContent(
    vacation = vacation,
    scope = scope,
    setCover = setCover,
    onDone = onDone,
    env = env,
    set = set,
    gridScope = gridScope,
  )
}
