/*
 * Builds the app's navigation graph in Compose, mapping each string route to a screen and wiring
 * each screen's callbacks either to navigation calls or to helper functions that act on the shared
 * container. The start route is chosen from the repository's login state, and a pending deep link,
 * given as a kind and token pair, is opened right away when logged in or else after a successful
 * login. Browse and home share state through home's saved state handle: browse writes a
 * "deletedTrip" value there and home reads and clears it. Settings are collected for the whole
 * graph, while the login route reads the stored base URL only once.
 */
package pics.waypoint.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pics.waypoint.companion.data.Settings
import pics.waypoint.companion.di.AppContainer
import pics.waypoint.companion.ui.admin.AdminUserActions
import pics.waypoint.companion.ui.admin.MonitoringScreen
import pics.waypoint.companion.ui.admin.UsersScreen
import pics.waypoint.companion.ui.browse.BrowseScreen
import pics.waypoint.companion.ui.deeplink.DeepLinkKind
import pics.waypoint.companion.ui.deeplink.DeepLinkScreen
import pics.waypoint.companion.ui.help.HelpScreen
import pics.waypoint.companion.ui.history.HistoryScreen
import pics.waypoint.companion.ui.home.HomeScreen
import pics.waypoint.companion.ui.login.ForgotScreen
import pics.waypoint.companion.ui.login.LoginScreen
import pics.waypoint.companion.ui.login.SignupActions
import pics.waypoint.companion.ui.login.SignupScreen
import pics.waypoint.companion.ui.search.SearchScreen
import pics.waypoint.companion.ui.settings.SettingsScreen
import pics.waypoint.companion.ui.trash.TrashActions
import pics.waypoint.companion.ui.trash.TrashScreen
import pics.waypoint.companion.ui.vacations.VacationPickerScreen

@Composable
fun WaypointNav(container: AppContainer, pendingLink: Pair<String, String>? = null, onLinkConsumed: () -> Unit = {}) {
    val nav = rememberNavController()
    val loggedIn = container.repository.isLoggedIn()
    // Remembered without keys, so the start route stays fixed for this composition even if the
    // login state read above changes on a later recomposition.
    val start = remember { if (loggedIn) "home" else "login" }

    // A pending deep link is only opened once the user is logged in.
    LaunchedEffect(pendingLink, loggedIn) {
        // The effect restarts when either key changes, so a link that arrives while logged in is
        // opened at once; onLinkConsumed runs before the navigate call.
        if (pendingLink != null && loggedIn) {
            onLinkConsumed()
            val (kind, token) = pendingLink
            nav.navigate(Routes.deepLink(kind, token))
        }
    }

    // Holds a default Settings() until the store emits its first value; here only the sign-up
    // route reads it, for the base URL.
    val settings by container.settingsStore.flow.collectAsState(initial = Settings())

    NavHost(navController = nav, startDestination = start) {
        composable("login") {
            // The form starts from the stored site, read once when the store has given it.
            val storedBaseUrl = produceState<String?>(null) { value = container.settingsStore.flow.first().baseUrl }.value
            // Tied to this route's composition, it lets the non-suspending onBaseUrlChanged
            // callback call the store's setBaseUrl.
            val scope = rememberCoroutineScope()
            // The screen is held back while the value is still null, so the form's initial URL is
            // always the one the store gave.
            if (storedBaseUrl != null) LoginScreen(
                initialBaseUrl = storedBaseUrl,
                signIn = waypointLogin(container),
                onLoggedIn = {
                    nav.navigate("home") { popUpTo("login") { inclusive = true } }
                    if (pendingLink != null) {
                        // Home has just replaced login on the stack, so the link screen is pushed
                        // on top of home and going back from it returns there.
                        val (kind, token) = pendingLink
                        onLinkConsumed()
                        nav.navigate(Routes.deepLink(kind, token))
                    }
                },
                onSignUp = { nav.navigate("signup") },
                onForgotPassword = { nav.navigate("forgot") },
                // The typed site is stored, so sign-up and the reset request go to it.
                onBaseUrlChanged = { url -> scope.launch { container.settingsStore.setBaseUrl(url) } },
            )
        }
        // photo is an optional query argument that comes through as null when absent, and a
        // missing slug becomes an empty string. On trash, the id and name are joined into one
        // string, so id 7 and name Rome give "7|Rome", which is stored on home's entry before
        // popping back to it; home must be on the back stack for that lookup.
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
                // Home shows the notice, also when the trip was opened from search.
                onTrashed = { id, name ->
                    nav.getBackStackEntry("home").savedStateHandle["deletedTrip"] = "$id|$name"
                    nav.popBackStack("home", inclusive = false)
                },
                initialPhotoId = entry.arguments?.getString("photo"),
            )
        }
        // Logging out uses popUpTo(0) inclusive, which clears the whole back stack, so login
        // becomes the only entry and back cannot return to a signed-in screen.
        composable("settings") {
            SettingsScreen(
                container,
                onBack = { nav.popBackStack() },
                onVacations = { nav.navigate("vacations") },
                onMonitoring = { nav.navigate("monitoring") },
                onUsers = { nav.navigate("users") },
                onTrash = { nav.navigate("trash") },
                onHelp = { nav.navigate("help") },
                onLoggedOut = { nav.navigate("login") { popUpTo(0) { inclusive = true } } },
            )
        }
        composable("vacations") {
            VacationPickerScreen(container, onDone = { nav.popBackStack() })
        }
        // Reading the handle as a StateFlow lets home recompose when browse writes deletedTrip;
        // setting it back to null afterwards keeps the same value from being handed over again.
        composable("home") { backStackEntry ->
            val deletedTrip = backStackEntry.savedStateHandle.getStateFlow<String?>("deletedTrip", null)
                .collectAsState().value
            HomeScreen(
                container = container,
                onSettings = { nav.navigate("settings") },
                onHistory = { nav.navigate("history") },
                onBrowse = { slug -> nav.navigate(Routes.browse(slug)) },
                onSearch = { nav.navigate("search") },
                pendingDelete = deletedTrip,
                onPendingDeleteConsumed = { backStackEntry.savedStateHandle["deletedTrip"] = null },
            )
        }
        // The actions are remembered so one instance lives across recompositions of this route,
        // and the base URL comes from the collected settings that the login form writes.
        composable("signup") {
            SignupScreen(
                currentBaseUrl = settings.baseUrl,
                actions = remember {
                    SignupActions(
                        signupsOpen = { signupStatus(container) },
                        signup = { email, password, name, tosAccepted, token ->
                            signup(container, email, password, name, tosAccepted, token)
                        },
                    )
                },
                onBack = { nav.popBackStack() },
            )
        }
        composable("forgot") {
            // The reset request goes to whatever base URL the container is using, which the login
            // route's onBaseUrlChanged keeps in step with the typed site.
            ForgotScreen(
                requestReset = { email -> requestPasswordReset(container, email) },
                onBack = { nav.popBackStack() },
            )
        }
        // Any kind other than "transfer", including a missing one, is treated as an invite.
        // Opening a trip pops back to home but keeps it, so the link screen leaves the stack,
        // while onDone pops home too and pushes a fresh home entry.
        composable(
            "deeplink/{kind}/{token}",
            arguments = listOf(
                navArgument("kind") { type = NavType.StringType },
                navArgument("token") { type = NavType.StringType },
            ),
        ) { entry ->
            DeepLinkScreen(
                container = container,
                kind = if (entry.arguments?.getString("kind") == "transfer") DeepLinkKind.TRANSFER
                       else DeepLinkKind.INVITE,
                token = entry.arguments?.getString("token").orEmpty(),
                onOpenTrip = { slug -> nav.navigate(Routes.browse(slug)) { popUpTo("home") } },
                onDone = { nav.navigate("home") { popUpTo("home") { inclusive = true } } },
            )
        }
        composable("trash") {
            // The three trash operations are built once from the container and kept across
            // recompositions through remember.
            TrashScreen(
                actions = remember {
                    TrashActions(
                        list = trashedTripsLoader(container),
                        restore = restoreTripAction(container),
                        purge = purgeTripAction(container),
                    )
                },
                onBack = { nav.popBackStack() },
            )
        }
        composable("search") {
            // Trip and photo results push browse above search, so going back from browse returns
            // to the search screen.
            SearchScreen(
                search = searchAction(container),
                onBack = { nav.popBackStack() },
                onOpenTrip = { slug -> nav.navigate(Routes.browse(slug)) },
                onOpenPhoto = { slug, photoId -> nav.navigate(Routes.browsePhoto(slug, photoId)) },
            )
        }
        composable("help") {
            HelpScreen(onBack = { nav.popBackStack() })
        }
        composable("history") {
            HistoryScreen(container, onBack = { nav.popBackStack() })
        }
        composable("monitoring") {
            // The sessions loader is rebuilt from the container on each recomposition of this
            // route, since it is not remembered.
            MonitoringScreen(
                loadSessions = onlineSessionsLoader(container),
                onBack = { nav.popBackStack() },
            )
        }
        composable("users") {
            UsersScreen(
                actions = remember {
                    // Every admin operation is bundled once through remember; patch, delete and
                    // selfId are wrapped in lambdas that pass the container along with their
                    // argument.
                    AdminUserActions(
                        config = adminConfigLoader(container),
                        setSignupsOpen = setSignupsOpenAction(container),
                        list = adminUsersLoader(container),
                        patch = { patch -> patchAdminUser(container, patch) },
                        delete = { userId -> deleteAdminUser(container, userId) },
                        selfId = { fetchCurrentUserId(container) },
                    )
                },
                onBack = { nav.popBackStack() },
            )
        }
    }
}
