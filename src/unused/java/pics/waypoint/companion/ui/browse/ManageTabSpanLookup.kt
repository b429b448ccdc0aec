/*
 * Turns a per-item span function into the grid's index-based span callback: each call looks up
 * items[index] and passes it with the span scope, and an index outside items throws.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ManageTabSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(gridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(gridItemSpanScope, items[index])
    }
}
