/*
 * Holds the map screen's state for one trip and publishes it as a single MapUiState flow. load and
 * refresh fetch photos from the repository, drop hidden ones for non-admins, and build the day and
 * geo model with tripMapModel on a background dispatcher. A generation counter throws away
 * responses that a newer request has superseded. The raw photos and label overrides are kept, so
 * label edits and hide toggles rebuild the model without a refetch. Selection, sheet anchor and
 * one-shot camera commands coordinate the map with the sheet, and presence polling runs as its own
 * cancellable job.
 */
package pics.waypoint.companion.ui.browse.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pics.waypoint.companion.data.net.PhotoDto
import pics.waypoint.companion.data.net.WaypointRepository

class MapViewModel(private val repository: WaypointRepository) : ViewModel() {
    private val _state = MutableStateFlow(MapUiState())
    val state: StateFlow<MapUiState> = _state.asStateFlow()

    /**
     * Set only by load; setDayLabel and toggleHidden do nothing until load has run once.
     */
    private var loadedSlug: String? = null
    /**
     * Bumped by every load and refresh, and each coroutine keeps its own value. If a load takes 1
     * and a refresh then takes 2, the load's later response fails its check and is dropped.
     */
    private var generation = 0

    // Keep the raw photo list + current label overrides so relabels can rebuild
    // the trip model without a refetch. Held off the UiState so it never leaks
    // into recomposition.
    private var lastPhotos: List<PhotoDto> = emptyList()
    private var dayLabels: Map<String, String> = emptyMap()

    private var presenceJob: Job? = null

    // --- Load, with raw-photo retention -----------------------------------------

    fun load(slug: String, force: Boolean = false) {
        // Returns early only when this slug is already loaded, not loading and without error. A
        // call made mid-load or after an error starts a new request.
        if (!force && slug == loadedSlug && !_state.value.loading && _state.value.error == null) return
        loadedSlug = slug
        val myGen = ++generation
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            repository.photos(slug)
                .onSuccess { response ->
                    // Non-admins never see hidden photos.
                    val visible = if (response.vacation.role == "admin") response.photos
                    else response.photos.filter { !it.hidden }
                    // The model is built on Dispatchers.Default. The generation check comes after
                    // this work, so a request superseded during the build is still discarded.
                    val model = withContext(Dispatchers.Default) {
                        tripMapModel(visible, response.dayLabels)
                    }
                    // A superseded response leaves state alone; the newer request is the one that
                    // clears loading.
                    if (myGen != generation) return@onSuccess
                    lastPhotos = visible
                    dayLabels = response.dayLabels
                    _state.update {
                        it.copy(
                            loading = false,
                            error = null,
                            days = model.days,
                            allGeo = model.allGeo,
                            // Fresh content → default selection + a full-trip fit.
                            selection = MapSelection.None,
                            sheet = SheetAnchor.Peek,
                            cameraCommand = CameraCommand.FitTrip,
                        )
                    }
                }
                .onFailure { error ->
                    if (myGen != generation) return@onFailure
                    // Falls back to a fixed message when the exception carries none.
                    _state.update { it.copy(loading = false, error = error.message ?: "Couldn't load the map") }
                }
        }
    }

    /**
     * Background re-poll: keep selection/camera, just refresh the model.
     * Skipped mid-initial-load to avoid racing the first response.
     */
    fun refresh(slug: String) {
        // Refresh never sets loading, and its failures are ignored, so the current content and
        // error stay as they are.
        if (_state.value.loading) return
        val myGen = ++generation
        viewModelScope.launch {
            // Read before the fetch, so it reflects whether the trip had geotagged photos when the
            // poll began.
            val hadGeo = _state.value.allGeo.isNotEmpty()
            repository.photos(slug).onSuccess { response ->
                val visible = if (response.vacation.role == "admin") response.photos
                else response.photos.filter { !it.hidden }
                val model = withContext(Dispatchers.Default) {
                    tripMapModel(visible, response.dayLabels)
                }
                if (myGen != generation) return@onSuccess
                lastPhotos = visible
                dayLabels = response.dayLabels
                _state.update { state ->
                    val selectionPhotoId = (state.selection as? MapSelection.Photo)?.photoId
                    // A selection that isn't a photo always survives. A photo selection survives
                    // only if that photo is still in the new allGeo.
                    val stillThere = selectionPhotoId == null ||
                        model.allGeo.any { it.id == selectionPhotoId }
                    state.copy(
                        error = null,
                        days = model.days,
                        allGeo = model.allGeo,
                        selection = if (stillThere) state.selection else MapSelection.None,
                        // First geotagged photos just landed in an empty trip → frame it.
                        cameraCommand = if (!hadGeo && model.allGeo.isNotEmpty()) {
                            CameraCommand.FitTrip
                        } else {
                            // Otherwise any camera command not yet consumed is left pending.
                            state.cameraCommand
                        },
                    )
                }
            }
        }
    }

    // --- Day labels ---------------------------------------------------------------

    fun setDayLabel(dayKey: String, label: String?) {
        // No-op before the first load.
        val slug = loadedSlug ?: return
        // Whitespace-only or empty input becomes null, which removes the override: "  " becomes
        // null and " Beach " becomes "Beach".
        val trimmed = label?.trim()?.takeIf { it.isNotEmpty() }
        // Captured at call time so a failed save can roll back to exactly this map.
        val previous = dayLabels
        val optimistic = previous.toMutableMap().apply {
            if (trimmed == null) remove(dayKey) else put(dayKey, trimmed)
        }
        viewModelScope.launch {
            // The UI updates immediately, and then the server's confirmed map replaces the
            // optimistic one.
            applyDayLabels(optimistic)
            repository.setDayLabel(slug, dayKey, trimmed)
                .onSuccess { confirmed -> applyDayLabels(confirmed) }
                .onFailure {
                    applyDayLabels(previous)
                }
        }
    }

    /**
     * Rebuilds from the retained photos, so it needs no network call and has no generation check.
     */
    private suspend fun applyDayLabels(labels: Map<String, String>) {
        dayLabels = labels
        val model = withContext(Dispatchers.Default) { tripMapModel(lastPhotos, labels) }
        _state.update { it.copy(days = model.days, allGeo = model.allGeo) }
    }

    // --- Selection & interaction (the map↔sheet contract) ----------------------

    /** Tap a marker → select + half sheet + fly. The day key comes back from the
     *  marker so the selection binds to the photo's own day. */
    fun onMarkerTap(dayKey: String, photoId: String) {
        // Taps on a photo missing from the current model's geo list for that day are ignored.
        val photo = _state.value.geoPhoto(dayKey, photoId) ?: return
        _state.update {
            it.copy(
                selection = MapSelection.Photo(dayKey, photoId),
                sheet = if (it.sheet == SheetAnchor.Peek) SheetAnchor.Half else it.sheet,
                cameraCommand = CameraCommand.FlyToPhoto(photo.lat, photo.lng),
            )
        }
    }

    /** Tap a timeline star → select that day + its first geo photo + half sheet +
     *  day-fit; an ungeotagged day clears the pin selection. */
    fun onTimelineSelect(dayKey: String) {
        val day = _state.value.days.find { it.dayKey == dayKey } ?: return
        // A day with no geotagged photos gives null here, so the selection is cleared while the
        // camera still receives FitDay.
        val first = day.geo.firstOrNull()
        _state.update {
            it.copy(
                selection = if (first != null) MapSelection.Photo(dayKey, first.id) else MapSelection.None,
                sheet = if (it.sheet == SheetAnchor.Peek) SheetAnchor.Half else it.sheet,
                cameraCommand = CameraCommand.FitDay(dayKey),
            )
        }
    }

    /** Tap the map background (not a marker) → clear selection, sheet to peek. */
    fun onMapBackgroundTap() {
        // The camera command is left untouched, so the map does not move.
        _state.update { it.copy(selection = MapSelection.None, sheet = SheetAnchor.Peek) }
    }

    /** Filmstrip focus: select only, no refly/sheet change. */
    fun selectPhoto(dayKey: String, photoId: String) {
        // The ids are not checked against the model.
        _state.update { it.copy(selection = MapSelection.Photo(dayKey, photoId)) }
    }

    /** Page settle in the filmstrip → select and fly to the photo at the given
     *  trip geo index. */
    fun selectGeoIndex(index: Int) {
        val photo = _state.value.allGeo.getOrNull(index) ?: return
        // allGeo carries no day key, so the owning day is found by scanning every day's geo list.
        // The call is ignored if the index is out of range or no day holds the photo.
        val dayKey = _state.value.days.find { day -> day.geo.any { it.id == photo.id } }?.dayKey
            ?: return
        _state.update {
            it.copy(
                selection = MapSelection.Photo(dayKey, photo.id),
                cameraCommand = CameraCommand.FlyToPhoto(photo.lat, photo.lng),
            )
        }
    }

    fun setSheetAnchor(anchor: SheetAnchor) {
        _state.update { it.copy(sheet = anchor) }
    }

    /**
     * Camera commands are one-shot. The UI clears them once acted on, so a later state emission
     * does not replay the same fly or fit.
     */
    fun consumeCameraCommand() {
        _state.update { it.copy(cameraCommand = null) }
    }

    // --- Hide/unhide, optimistic --------------------------------------------------

    fun toggleHidden(photoId: String, hidden: Boolean) {
        val slug = loadedSlug ?: return
        // The flag flips locally before the request. On failure the opposite flag is applied,
        // which undoes the change.
        applyHidden(photoId, hidden)
        viewModelScope.launch {
            repository.patchPhoto(slug, photoId, hidden = hidden)
                .onFailure { applyHidden(photoId, !hidden) }  // revert on failure
        }
    }

    /**
     * Updates three places: the retained photos, each day's photos and geo lists, and the
     * trip-wide allGeo list.
     */
    fun applyHidden(photoId: String, hidden: Boolean) {
        // The retained photos follow too, so a relabel rebuilds the model with this flag.
        lastPhotos = lastPhotos.map { if (it.id == photoId) it.copy(hidden = hidden) else it }
        _state.update { state ->
            val days = state.days.map { day ->
                if (day.photos.none { it.id == photoId }) return@map day
                // The photo list holds the DTO-level flag directly. Geo entries wrap a DTO, so the
                // flag is set on the nested copy.
                day.copy(
                    photos = day.photos.map {
                        if (it.id == photoId) it.copy(hidden = hidden) else it
                    },
                    geo = day.geo.map { geo ->
                        if (geo.id == photoId) geo.copy(dto = geo.dto.copy(hidden = hidden)) else geo
                    },
                )
            }
            // allGeo is a separate list from the days' geo lists and must be updated on its own.
            val allGeo = state.allGeo.map { geo ->
                if (geo.id == photoId) geo.copy(dto = geo.dto.copy(hidden = hidden)) else geo
            }
            state.copy(days = days, allGeo = allGeo)
        }
    }

    private fun MapUiState.geoPhoto(dayKey: String, photoId: String): MapPhoto? =
        days.find { it.dayKey == dayKey }?.geo?.find { it.id == photoId }

    // --- Presence polling (every 20s while started) ------------------------------

    fun startPresence(slug: String) {
        // Cancelling any earlier job ensures only one polling loop runs at a time.
        presenceJob?.cancel()
        presenceJob = viewModelScope.launch {
            while (isActive) {
                // A failed poll keeps the previous presence list.
                repository.presence(slug).onSuccess { list ->
                    _state.update { it.copy(presence = list) }
                }
                // delay is cancellable, so stopPresence or clearing the ViewModel ends the loop
                // during the wait.
                delay(20_000L)
            }
        }
    }

    fun stopPresence() {
        presenceJob?.cancel()
        presenceJob = null
        // Cleared so stale presence isn't shown after polling stops.
        _state.update { it.copy(presence = emptyList()) }
    }
}
