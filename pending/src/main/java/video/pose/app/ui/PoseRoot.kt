package video.pose.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import video.pose.app.AppGraph
import video.pose.app.account.loggedIn
import video.pose.app.ui.account.LoginScreen
import video.pose.app.ui.home.HomeModel
import video.pose.app.ui.home.HomeShell
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.settings.SettingsPage

/**
 * The app's root: one [Screen] state with the pointers back (where login, the player and support
 * were opened from), the page Settings opens at and the Home tab. Every move between screens is a
 * write to these states; the `when` below shows the screen they name.
 */
@Composable
internal fun PoseRoot(graph: AppGraph, foregroundToken: Any, onRecordingKey: (RecordingKeyHandler?) -> Unit) {
    val accountState by graph.account.state.collectAsStateWithLifecycle()
    val guestMode by graph.appSettings.guestMode.collectAsStateWithLifecycle()
    val screen = remember { mutableStateOf(if (loginGate(accountState, guestMode)) Screen.LOGIN else Screen.HOME) }
    val tab = remember { mutableStateOf(if (graph.appSettings.landOnPeople.value) HomeTab.PEOPLE else HomeTab.RECORD) }
    val loginFrom = remember { mutableStateOf<Screen?>(null) }
    val playerFrom = remember { mutableStateOf(Screen.HOME) }
    val supportFrom = remember { mutableStateOf(Screen.HOME) }
    val settingsStart = remember { mutableStateOf(SettingsPage.ROOT) }
    val peopleOverlay = remember { mutableStateOf<PeopleOverlay?>(null) }
    val groupsOpen = remember { mutableStateOf(false) }
    val selfSheetRequest = remember { mutableStateOf(false) }
    val addSheetRequest = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val home = remember { HomeModel(graph, scope) }

    // Signing in leaves the login screen for the screen it was opened from.
    LaunchedEffect(accountState.loggedIn) { loginScreenEffect(accountState.loggedIn, graph, screen, loginFrom) }
    LaunchedEffect(screen.value) { accountRefreshEffect(graph, screen) }
    LaunchedEffect(screen.value, tab.value) {
        poseRoot14(groupsOpen)
        poseRoot15(screen, tab, peopleOverlay)
        poseRoot16(screen, tab, selfSheetRequest)
        poseRoot17(screen, tab, addSheetRequest)
    }
    val openLogin: (Screen) -> Unit = remember { PoseRootLoginOpener(loginFrom, screen) }
    // Back from any screen but Home and Login leaves it the way its own back button does.
    BackHandler(screen.value != Screen.HOME && screen.value != Screen.LOGIN) { back(screen, settingsStart) }

    when (screen.value) {
        Screen.LOGIN -> LoginScreen(
            graph.account,
            cameraAttached = false,
            onGuest = {
                graph.appSettings.setGuestMode(true)
                screen.value = loginFrom.value ?: Screen.HOME
                loginFrom.value = null
            },
            onBack = loginFrom.value?.let { { screen.value = it; loginFrom.value = null } },
        )
        Screen.HOME -> {
            val state by home.state.collectAsStateWithLifecycle()
            HomeShell(
                state,
                tab.value,
                onTab = { tab.value = it },
                onStopThisCamera = { graph.existingCaptureController()?.safetyStop() },
                onGoToRecord = { tab.value = HomeTab.RECORD },
            ) {
                // The tabs' contents join with their parts: PEOPLE (people), RECORD
                // (home/RecordScreen), MEDIA (media/MediaTab), TALK (talk), SUMMARY (summary).
            }
        }
        Screen.LICENSES -> LicensesScreen(onBack = { back(screen, settingsStart) })
        // Screens whose composables join the build with their parts: SETTINGS (RootSettingsHost), DEVELOPER and RANGE_TEST (debug/StatusScreen,
        // RangeTestScreen), REPLAY and REMOTE_VIEWFINDER (rider), VIEWFINDER
        // (LocalViewfinderScreen), TARGET_LIST and TARGET_SETUP (target), CLIP_PLAYER, PICK_RUN,
        // PICK_CLIP_FOR_TALK, RECYCLE_BIN, ARCHIVE_BROWSER, ARCHIVE_PLAYER, COMPARE (album), CUES,
        // SUPPORT (support).
        else -> Unit
    }
}

/** Back from a page opened out of Settings returns to Settings; any other screen to Home. */
private fun back(screen: MutableState<Screen>, settingsStart: MutableState<SettingsPage>) {
    screen.value = when (screen.value) {
        Screen.LICENSES, Screen.DEVELOPER -> Screen.SETTINGS
        Screen.RANGE_TEST -> Screen.DEVELOPER
        Screen.TARGET_SETUP -> Screen.TARGET_LIST
        Screen.TARGET_LIST -> Screen.SETTINGS
        else -> { settingsStart.value = SettingsPage.ROOT; Screen.HOME }
    }
}
