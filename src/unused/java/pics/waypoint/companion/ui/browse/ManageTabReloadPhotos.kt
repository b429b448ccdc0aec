/*
 * Suspending helper that hands the slug, the own-only filter, the target photo state and the
 * notify callback straight to ManageActions.reload.
 */
package pics.waypoint.companion.ui.browse

import androidx.compose.runtime.MutableState
import pics.waypoint.companion.data.net.PhotoDto

internal suspend fun reloadPhotos(actions: ManageActions, slug: String, ownOnly: Boolean, photos: MutableState<List<PhotoDto>>, notify: (String) -> Unit) {
    actions.reload(slug, ownOnly, photos, notify)
}
