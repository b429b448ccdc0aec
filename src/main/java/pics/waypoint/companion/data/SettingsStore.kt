/*
 * Keeps the app's settings in one Preferences DataStore file and exposes them as a Flow of
 * Settings, with defaults filled in for keys that were never written. Each setter runs a single
 * edit through the private edit helper, so values written together, such as slug with name or
 * presence enabled with presence asked, are committed as one transaction. Nothing is cached in the
 * class: readers collect flow and get a new Settings after every committed edit.
 */
package pics.waypoint.companion.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences file. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {

    // Missing keys fall back field by field: Wi-Fi-only defaults to true, quality to
    // "recommended", theme to "system", and all times and the dismissed update code to 0.
    // selectedSlug, selectedName and captionLimitNotifiedPeriod stay null until they are first
    // set.
    val flow: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            baseUrl = p[K_BASE_URL] ?: Settings.DEFAULT_BASE_URL,
            vacationModeOn = p[K_MODE_ON] ?: false,
            selectedSlug = p[K_SLUG],
            selectedName = p[K_NAME],
            wifiOnly = p[K_WIFI_ONLY] ?: true,
            chargingOnly = p[K_CHARGING_ONLY] ?: false,
            uploadQuality = p[K_UPLOAD_QUALITY] ?: "recommended",
            watcherPausedAtSec = p[K_WATCHER_PAUSED_AT] ?: 0L,
            modeStartedAtSec = p[K_STARTED_AT] ?: 0L,
            modeEndAtSec = p[K_END_AT] ?: 0L,
            themeMode = p[K_THEME_MODE] ?: "system",
            presenceEnabled = p[K_PRESENCE_ON] ?: false,
            presenceAsked = p[K_PRESENCE_ASKED] ?: false,
            captionLimitNotifiedPeriod = p[K_CAPTION_LIMIT_NOTIFIED],
            dismissedUpdateCode = p[K_DISMISSED_UPDATE] ?: 0L
        )
    }

    // Presence opt-in; setting it also marks the one-time ask as done.
    suspend fun setPresenceEnabled(v: Boolean) = edit {
        it[K_PRESENCE_ON] = v; it[K_PRESENCE_ASKED] = true
    }
    suspend fun setPresenceAsked() = edit { it[K_PRESENCE_ASKED] = true }

    suspend fun setBaseUrl(url: String) = edit { it[K_BASE_URL] = url }
    // Both keys go into one edit, so a collector never sees a new slug next to the previous
    // vacation's name.
    suspend fun setSelectedVacation(slug: String, name: String) = edit {
        it[K_SLUG] = slug
        it[K_NAME] = name
    }
    suspend fun setWifiOnly(v: Boolean) = edit { it[K_WIFI_ONLY] = v }
    suspend fun setChargingOnly(v: Boolean) = edit { it[K_CHARGING_ONLY] = v }
    suspend fun setUploadQuality(v: String) = edit { it[K_UPLOAD_QUALITY] = v }
    suspend fun setWatcherPausedAt(v: Long) = edit { it[K_WATCHER_PAUSED_AT] = v }
    suspend fun setThemeMode(v: String) = edit {
        // Anything other than exactly "light" or "dark" is stored as "system", so "Dark", "auto"
        // or "" all become "system".
        it[K_THEME_MODE] = if (v == "light" || v == "dark") v else "system"
    }
    // The start time is only recorded when the mode is turned on.
    suspend fun setVacationMode(on: Boolean, startedAtSec: Long) = edit {
        it[K_MODE_ON] = on
        // Turning the mode off leaves the last start time stored, so modeStartedAtSec still
        // reports the previous start while the mode is off.
        if (on) it[K_STARTED_AT] = startedAtSec
    }

    // Sets the mode's planned stop; non-positive values are stored as 0.
    suspend fun setModeEndAt(v: Long) = edit { it[K_END_AT] = if (v > 0) v else 0L }

    // Records the period the caption-limit notice was last shown for.
    suspend fun setCaptionLimitNotified(period: String) = edit { it[K_CAPTION_LIMIT_NOTIFIED] = period }

    // Records the version code whose update notice was dismissed.
    suspend fun setDismissedUpdateCode(code: Long) = edit { it[K_DISMISSED_UPDATE] = code }

    // DataStore.edit applies the block as one atomic write and suspends until it is persisted; if
    // the block throws, none of its changes are kept.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit { block(it) }
    }

    // These strings are the names stored on disk; renaming one orphans the saved value, and flow
    // then reports that field's default.
    private companion object {
        val K_BASE_URL = stringPreferencesKey("base_url")
        val K_MODE_ON = booleanPreferencesKey("vacation_mode_on")
        val K_SLUG = stringPreferencesKey("selected_slug")
        val K_NAME = stringPreferencesKey("selected_name")
        val K_WIFI_ONLY = booleanPreferencesKey("wifi_only")
        val K_CHARGING_ONLY = booleanPreferencesKey("charging_only")
        val K_UPLOAD_QUALITY = stringPreferencesKey("upload_quality")
        val K_WATCHER_PAUSED_AT = longPreferencesKey("watcher_paused_at_sec")
        val K_STARTED_AT = longPreferencesKey("mode_started_at_sec")
        val K_END_AT = longPreferencesKey("mode_end_at_sec")
        val K_THEME_MODE = stringPreferencesKey("theme_mode")
        val K_PRESENCE_ON = booleanPreferencesKey("presence_enabled")
        val K_PRESENCE_ASKED = booleanPreferencesKey("presence_asked")
        val K_CAPTION_LIMIT_NOTIFIED = stringPreferencesKey("caption_limit_notified_period")
        val K_DISMISSED_UPDATE = longPreferencesKey("dismissed_update_code")
    }
}
