/*
 * Turns a per-item span function into the index-based form, passing the span scope through
 * unchanged.
 */
package pics.waypoint.companion.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

public class CoverPickerItemsSpan(
  private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
  private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * An index outside items fails at the list lookup.
   */
  public override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
