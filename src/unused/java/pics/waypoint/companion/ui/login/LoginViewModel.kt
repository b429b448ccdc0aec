/*
 * Backs a Compose sign-in form. init loads the saved base URL. login sends the trimmed URL and
 * email, the untrimmed password and a manufacturer-plus-model device name to the repository. It
 * then calls the caller's callback on success or maps the failure to a message.
 */
package pics.waypoint.companion.ui.login

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pics.waypoint.companion.di.AppContainer
import retrofit2.HttpException

class LoginViewModel(private val container: AppContainer) : ViewModel() {
    var baseUrl by mutableStateOf("https://photos.example")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    init {
        // Pre-fill the base URL from the saved settings.
        viewModelScope.launch {
            // If the user types before settings first emit, this overwrites their URL.
            baseUrl = container.settingsStore.flow.first().baseUrl
        }
    }

    fun login(onSuccess: () -> Unit) {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val result = container.repository.login(baseUrl.trim(), email.trim(), password, deviceName)
            // Cleared before onSuccess runs, so navigation never leaves loading stuck on.
            loading = false
            result
                .onSuccess { onSuccess() }
                .onFailure { error = humanError(it) }
        }
    }

    /**
     * Only 401, 403 and 429 get fixed texts; anything else shows its own message or the fallback.
     */
    private fun humanError(t: Throwable): String = when {
        t is HttpException && t.code() == 401 -> "Wrong email or password."
        t is HttpException && t.code() == 403 ->
            "This account still has a temporary password. Sign in on the website first to set a new one."
        t is HttpException && t.code() == 429 -> "Too many attempts. Wait a few minutes."
        else -> t.message ?: "Could not reach the server. Check the address."
    }
}
