/*
 * Adds one marker image to the map style, records its id in insertion order, and refreshes the
 * photo source. It then trims the recorded ids back to 140 by evicting the oldest ones that are
 * not protected.
 */
package pics.waypoint.companion.ui.browse.map

import android.graphics.Bitmap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

internal fun photoImageRegistration(
    s: Style, id: String, m: Bitmap, regPhotoIcons: LinkedHashSet<String>,
    photoFc: FeatureCollection, protected: () -> Set<String>,
) {
    // The id is not recorded while the style is not fully loaded, so a later call for the same id
    // is not skipped.
    if (!s.isFullyLoaded) return
    s.addImage(id, m)
    regPhotoIcons.add(id)
    (s.getSource("wp-photos") as? GeoJsonSource)?.setGeoJson(photoFc)
    val cap = 140
    val prot = protected()
    while (regPhotoIcons.size > cap) {
        // Drop the oldest ids that aren't protected.
        val victim = regPhotoIcons.firstOrNull { it !in prot } ?: break
        regPhotoIcons.remove(victim)
        runCatching { s.removeImage(victim) }
    }
}
