/*
 * Registers an account through the repository, passing each argument unchanged.
 */
package pics.waypoint.companion.ui

import pics.waypoint.companion.di.AppContainer

suspend fun signup(
    container: AppContainer,
    email: String,
    password: String,
    username: String,
    acceptedTerms: Boolean,
    token: String,
) {
    // Any success value is discarded; getOrThrow rethrows failures.
    container.repository.signup(email, password, username, acceptedTerms, token).getOrThrow()
}
