package pics.waypoint.companion.ui.browse

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Header cell for one month: label, photo count and the first photo as cover
@Composable
private fun LazyGridItemScope.GalleryMonthHeaderItem(s: PhotoSection) =
    MonthHeader(s.label, s.photos.size, s.photos.firstOrNull())
