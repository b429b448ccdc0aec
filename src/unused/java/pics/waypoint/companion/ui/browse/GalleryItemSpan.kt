package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span of the item at that index. */
public class GalleryItemSpan(
    public val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    public val items: List<Any?>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Forwards the span scope unchanged and looks up the item by index. An index outside items
     * throws.
     */
    override fun invoke(gridItemSpanScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(gridItemSpanScope, items[index])
}
