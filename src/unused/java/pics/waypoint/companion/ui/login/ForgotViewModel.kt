/*
 * Holds Compose state for a password-reset form. submit sends the trimmed email through the
 * container's repository and sets done or error from the result. loading blocks repeat submits
 * until the call returns.
 */
package pics.waypoint.companion.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import pics.waypoint.companion.di.AppContainer
import retrofit2.HttpException

class ForgotViewModel(private val container: AppContainer) : ViewModel() {
    var email by mutableStateOf("")
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var done by mutableStateOf(false)

    fun submit() {
        // Ignoring calls while loading stops a double tap from sending two reset requests.
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            container.repository.requestPasswordReset(email.trim())
                .onSuccess { done = true }
                // An HTTP error still counts as done; only a request that
                // never got an answer shows a message.
                .onFailure { t ->
                    if (t is HttpException) done = true
                    else error = "Couldn't reach the server. Check your connection."
                }
            // Runs after either branch, so the form is enabled again whatever the outcome.
            loading = false
        }
    }
}
