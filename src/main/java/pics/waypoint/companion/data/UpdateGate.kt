package pics.waypoint.companion.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import pics.waypoint.companion.data.net.AppVersionResponse

/**
 * Process-wide place to put server-reported update state that the UI needs to
 * react to. Not persisted.
 */
object UpdateGate {
    /**
     * Emitted state. `null` = app is in a normal state. Non-null = the client
     * is too old and must be updated.
     */
    data class Info(
        val message: String,
        val updateUrl: String,
        val latestVersionName: String = "",
        val full: AppVersionResponse? = null,
    )

    /**
     * Private mutable flow behind a read-only StateFlow, so only block and clear can change the
     * gate. StateFlow skips an assignment equal to the current value, so blocking twice with an
     * equal Info does not re-notify collectors.
     */
    private val _required = MutableStateFlow<Info?>(null)
    val required: StateFlow<Info?> = _required.asStateFlow()

    /**
     * The latest call wins; an earlier Info is replaced, not queued.
     */
    fun block(info: Info) {
        _required.value = info
    }

    /** Clears the gate. */
    fun clear() {
        _required.value = null
    }

    /**
     * A newer client is available but the current one still works. Unlike
     * [required], this does NOT block the UI.
     */
    private val _available = MutableStateFlow<pics.waypoint.companion.data.net.AppVersionResponse?>(null)
    val available: StateFlow<pics.waypoint.companion.data.net.AppVersionResponse?> = _available.asStateFlow()

    /**
     * Passing null withdraws the notice. This state is separate from required, so clear does not
     * reset it.
     */
    fun setAvailable(info: pics.waypoint.companion.data.net.AppVersionResponse?) {
        _available.value = info
    }
}
