package pics.waypoint.companion.ui.home

import pics.waypoint.companion.data.net.VacationDto

/**
 * Opens the given vacation by its slug.
 */
private class BrowseVacationAction(
    private val onBrowse: (String) -> Unit,
    private val v: VacationDto,
) : () -> Unit { override fun invoke() { onBrowse(v.slug) } }
