package pics.waypoint.companion.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import pics.waypoint.companion.data.net.SearchHitDto

/** Render one result tile from the plain list.*/
private class SearchResultItemContent(
    private val items: List<SearchHitDto>,
    private val onOpenPhoto: (String, String) -> Unit,
) {
    /**
     * Declared as a LazyGridItemScope extension so it can be handed to the grid as the per-index
     * item content.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val hit = items[index]
        // Captures hit, so the click opens the tile's own trip and photo.
        ResultTile(hit = hit, onClick = { onOpenPhoto(hit.tripSlug, hit.photoId) })
    }
}
