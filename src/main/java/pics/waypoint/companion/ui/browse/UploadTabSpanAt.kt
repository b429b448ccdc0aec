package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Resolves the span of the item at a grid index.
class UploadTabSpanAt(
    private val span: Function2<LazyGridItemSpanScope, PickItem, GridItemSpan>,
    private val items: List<PickItem>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The grid passes an index; the span lambda expects the item itself, so the index is
        // looked up in items first.
        return span(scope, items.get(index))
    }
}
