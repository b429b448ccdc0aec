package pics.waypoint.companion.ui.browse.map

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import pics.waypoint.companion.data.net.PhotoDto

/**
 * **Trip Map** model: the trip's days and every geotagged photo across them.
 */
data class TripMap(
	val days: List<TripDay>,
	val allGeo: List<MapPhoto>,
)

/** Day key of the photos that have no capture date. */
const val UNDATED_DAY = "undated"

/** One colour a day, in turn, for the day strip, the marker rings and the spider legs. */
private val DayPalette = intArrayOf(
	0xFFFF5D4D.toInt(), 0xFF0E4D64.toInt(), 0xFFE9A23B.toInt(), 0xFF2A9D8F.toInt(),
	0xFF7B61FF.toInt(), 0xFF3A86FF.toInt(), 0xFFD9467A.toInt(), 0xFF5C8D3A.toInt(),
)

/**
 * Groups [photos] into days by the date of their capture time ("YYYY-MM-DD", oldest first, the
 * undated photos last), each day's photos in time order. A day's location is its label from
 * [dayLabels], else the place seen most often among its photos.
 */
fun tripMapModel(photos: List<PhotoDto>, dayLabels: Map<String, String>): TripMap {
	val groups = photos.groupBy { p -> p.takenAt?.take(10)?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: UNDATED_DAY }
	val keys = groups.keys.filter { it != UNDATED_DAY }.sorted() + listOf(UNDATED_DAY).filter { it in groups }
	val days = keys.mapIndexed { i, key ->
		val undated = key == UNDATED_DAY
		val dayPhotos = groups.getValue(key).sortedBy { it.takenAt }
		val geo = dayPhotos.mapNotNull { p -> if (p.lat != null && p.lng != null) MapPhoto(p.id, p.lat, p.lng, p) else null }
		val auto = dayPhotos.map { listOfNotNull(it.place, it.country).joinToString(", ") }
			.filter { it.isNotEmpty() }.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
		TripDay(
			dayKey = key,
			ordinal = i + 1,
			label = if (undated) "Undated" else LocalDate.parse(key).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault())),
			locationLabel = dayLabels[key] ?: auto ?: "",
			undated = undated,
			colorArgb = DayPalette[i % DayPalette.size],
			photos = dayPhotos,
			geo = geo,
			cover = geo.firstOrNull()?.dto ?: dayPhotos.first(),
		)
	}
	return TripMap(days, days.flatMap { it.geo })
}
