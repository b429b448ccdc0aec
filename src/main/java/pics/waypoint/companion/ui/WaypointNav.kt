package pics.waypoint.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.browse.BrowseScreen
import pics.waypoint.companion.ui.login.LoginScreen

@Composable
fun WaypointNav(container: AppContainer, pendingLink: Pair<String, String>? = null, onLinkConsumed: () -> Unit = {}) {
    val nav = rememberNavController()
    // Read once per composition, so the start destination is fixed when the NavHost is first
    // built; later logins move between routes by navigation, not by changing start.
    val loggedIn = container.repository.isLoggedIn()
    val start = if (loggedIn) "home" else "login"

    // A pending deep link is only opened once the user is logged in.
    LaunchedEffect(pendingLink, loggedIn) {
        if (pendingLink != null && loggedIn) {
            // The link is consumed before navigating so that a later recomposition with the same
            // key values cannot push the deep link screen twice.
            onLinkConsumed()
            val (kind, token) = pendingLink
            nav.navigate(Routes.deepLink(kind, token))
        }
    }

    // Settings() is the value shown until the store emits, so the login and signup screens may
    // briefly see its default base URL.
    val settings by container.settingsStore.flow.collectAsState(initial = Settings())

    NavHost(navController = nav, startDestination = start) {
        composable("login") {
            // Keyed on the stored site, so the form starts from it once the store has emitted.
            key(settings.baseUrl) { LoginScreen(
                initialBaseUrl = settings.baseUrl,
                signIn = waypointLogin(container),
                onLoggedIn = {
                    nav.navigate("home") { popUpTo("login") { inclusive = true } }
                    if (pendingLink != null) {
                        // The pending link is consumed here as well as in the LaunchedEffect,
                        // because loggedIn is read from the repository only on recomposition;
                        // opening it right after login avoids waiting for that, and onLinkConsumed
                        // clears it so the effect does not open it a second time.
                        val (kind, token) = pendingLink
                        // Consuming before navigating keeps a recomposition triggered by the
                        // navigation from seeing the same link still pending.
                        onLinkConsumed()
                        nav.navigate(Routes.deepLink(kind, token))
                    }
                },
                onSignUp = { nav.navigate("signup") },
                onForgotPassword = { nav.navigate("forgot") },
            ) }
        }
        // photo is an optional query argument defaulting to null, so "browse/{slug}" without it
        // opens the trip with no photo preselected; a missing slug becomes an empty string.
        composable(
            "browse/{slug}?photo={photo}",
            arguments = listOf(
                navArgument("slug") { type = NavType.StringType },
                navArgument("photo") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { entry ->
            BrowseScreen(
                container,
                entry.arguments?.getString("slug").orEmpty(),
                onBack = { nav.popBackStack() },
                onTrashed = { id, name ->
                    nav.previousBackStackEntry?.savedStateHandle?.set("deletedTrip", "$id|$name")
                    nav.popBackStack()
                },
                initialPhotoId = entry.arguments?.getString("photo"),
            )
        }
    }
}
