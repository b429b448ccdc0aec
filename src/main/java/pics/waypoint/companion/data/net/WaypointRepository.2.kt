package pics.waypoint.companion.data.net

import pics.waypoint.companion.data.UpdateGate

class WaypointRepository(private val apiClient: ApiClient) {

    /**
     * Fetches the app version info from the server and drives [UpdateGate]:
     * - Block when `minVersionCode` is above this build's version code or
     *   `updateRequired` is set.
     * - Else clear the gate and set the available update when `latestVersionCode`
     *   is above this build's version code or `updateAvailable` is set.
     *
     * A network or parse failure is returned as a failed [Result] and leaves the
     * gate untouched.
     */
    suspend fun checkAppVersion(): Result<AppVersionResponse> {
        val res = runCatching { apiClient.api(baseUrl()).appVersion() }
        if (res.isSuccess) {
            val v = res.getOrThrow()
            // 17 is the version code of this build.
            val serverMin = v.minVersionCode > 0 && 17 < v.minVersionCode
            // A minVersionCode of zero or below counts as unset, so then only updateRequired can
            // block.
            if (v.updateRequired || serverMin) {
                UpdateGate.block(UpdateGate.Info(
                    message = v.message,
                    updateUrl = v.updateUrl,
                    latestVersionName = v.latestVersionName,
                    raw = v,
                ))
                // Any earlier available update is cleared, so a successful check never leaves the
                // gate both blocked and holding an available update.
                UpdateGate.setAvailable(null)
            } else {
                UpdateGate.clear()
                // Optional version is informational and must not block use.
                val latestNewer = v.latestVersionCode > 17
                // Either signal is enough. For example, latestVersionCode 17 with updateAvailable
                // true still sets the update.
                UpdateGate.setAvailable(if (v.updateAvailable || latestNewer) v else null)
            }
        }
        return res
    }

    suspend fun signup(
        email: String, password: String, displayName: String, tosAccepted: Boolean,
        turnstileToken: String? = null,
    ): Result<SignupResponse> = runCatching {
        apiClient.api(baseUrl()).signup(
            SignupRequest(
                email = email,
                password = password,
                displayName = displayName,
                turnstileToken = turnstileToken,
                tosAccepted = tosAccepted,
            ),
        )
    }

    suspend fun requestPasswordReset(email: String): Result<Unit> = runCatching {
        apiClient.api(baseUrl()).requestReset(RequestResetRequest(email))
        // The response body is discarded, so success only means the call completed without
        // throwing.
        Unit
    }

    suspend fun me(): Result<MeResponse> = runCatching {
        apiClient.api(baseUrl()).me()
    }

    suspend fun captionQuota(): Result<CaptionQuotaDto> = runCatching {
        apiClient.api(baseUrl()).captionQuota()
    }

}
