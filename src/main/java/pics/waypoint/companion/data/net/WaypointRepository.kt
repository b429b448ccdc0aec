package pics.waypoint.companion.data.net

import android.content.Context
import kotlinx.coroutines.flow.first
import pics.waypoint.companion.data.SettingsStore
import pics.waypoint.companion.data.TokenStore

class WaypointRepository(
    private val appContext: Context,
    private val apiClient: ApiClient,
    private val settings: SettingsStore,
    private val tokenStore: TokenStore,
) {
    /** Resolve the current base URL and mark its host as the authorized one. */
    private suspend fun baseUrl(): String {
        val url = settings.flow.first().baseUrl
        // Re-marked on every call, so the authorized host always follows the base URL stored at
        // that moment.
        apiClient.setAuthorizedHost(ApiClient.hostOf(url))
        return url
    }

    /**
     * Any exception from the request or the stores becomes a failed Result instead of being
     * thrown.
     */
    suspend fun login(baseUrl: String, email: String, password: String, deviceName: String): Result<UserDto> =
        runCatching {
            val api = apiClient.api(baseUrl)
            val resp = api.login(LoginRequest(email, password, deviceName))
            tokenStore.setToken(resp.token)
            tokenStore.setEmail(resp.user.email)
            // Login uses the caller's URL, not the stored one, so its host is authorized here and
            // that URL is then saved as the base URL.
            apiClient.setAuthorizedHost(ApiClient.hostOf(baseUrl))
            settings.setBaseUrl(baseUrl)
            resp.user
        }

    suspend fun signupStatus(): Result<SignupStatusResponse> = runCatching {
        val api = apiClient.api(baseUrl())
        api.signupStatus()
    }

    suspend fun acceptInvite(token: String): Result<AcceptInviteResponse> = runCatching {
        val api = apiClient.api(baseUrl())
        api.acceptInvite(TokenRequest(token))
    }

    suspend fun acceptTransfer(token: String): Result<AcceptTransferResponse> = runCatching {
        val api = apiClient.api(baseUrl())
        api.acceptTransfer(TokenRequest(token))
    }

}
