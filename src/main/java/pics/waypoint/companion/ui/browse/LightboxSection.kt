package pics.waypoint.companion.ui.browse

// A contiguous run of lightbox pages forming one section. `start` is the pager
// page index of the first page, `count` the number of pages in the section.
data class LightboxSection(
    val start: Int,
    val count: Int,
    val title: String,
    val subtitle: String,
)
