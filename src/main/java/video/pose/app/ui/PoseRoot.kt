package video.pose.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.derivedStateOf
import video.pose.app.album.threads.VideoThreadCardModel
import video.pose.app.rider.RiderControl
import androidx.compose.runtime.rememberUpdatedState
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.album.OnlineStream
import video.pose.app.ui.album.CompareGroupView
import video.pose.app.ui.album.PlayerCompareDoor
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import androidx.compose.foundation.layout.Column
import video.pose.app.album.AlbumOpen
import video.pose.app.ui.album.AlbumClipList
import video.pose.app.ui.album.LocalWantCoverPoster
import video.pose.app.ui.album.LocalWantPoster
import video.pose.app.ui.album.openSavedComparison
import video.pose.app.ui.album.CallClips
import video.pose.app.ui.album.CallRecordingDoorEffect
import video.pose.app.ui.album.CallRunEntry
import video.pose.app.ui.album.CallHoldSheet
import video.pose.app.ui.album.rememberCallExport
import video.pose.app.ui.album.openCallRecording
import video.pose.app.ui.album.rememberCallClipSource
import video.pose.app.ui.album.rememberCallRunEntries
import video.pose.app.ui.calls.LocalCallsParts
import video.pose.app.ui.album.CueCardsScreen
import video.pose.app.ui.album.rememberReviewFolders
import video.pose.app.ui.album.RiderAlbum
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.distinctUntilChanged
import video.pose.app.album.SavedComparison
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.media.MediaLinkEffect
import video.pose.app.ui.media.MediaNav
import video.pose.app.ui.media.MediaSearchDoors
import video.pose.app.ui.media.MediaSearchHost
import video.pose.app.ui.media.SearchOpen
import video.pose.app.ui.media.MediaTab
import video.pose.app.ui.library.PublicLibraryScreen
import video.pose.app.ui.library.NavFollowState
import video.pose.app.ui.library.followsPresenterTab
import video.pose.app.ui.library.watchNavBinding
import video.pose.app.album.WatchNavTab
import video.pose.app.album.WatchRoomView
import video.pose.app.ui.calls.rememberWatchInCall
import video.pose.app.ui.media.MediaTabHost
import video.pose.app.ui.media.publishClipsToPublic
import video.pose.app.ui.media.publishRunToPublic
import video.pose.app.ui.media.publishRunsToPublic
import video.pose.app.album.demos.DemoRunSource
import video.pose.app.album.demos.DemoClipSource
import video.pose.app.album.demos.DemoClips
import video.pose.app.ui.album.DemoStreamCopyChip
import video.pose.app.ui.album.belowHeader
import video.pose.app.ui.album.ShareNotice
import video.pose.app.ui.calls.CompareSyncHold
import video.pose.app.ui.calls.CompareSync
import video.pose.app.ui.album.CompareGroupBinding
import video.pose.app.ui.album.CompareFollowerInput
import video.pose.app.album.SceneMode
import video.pose.app.album.MediaRef
import kotlinx.coroutines.flow.collectLatest
import video.pose.app.ui.album.playerSourceOf
import video.pose.app.ui.calls.rememberCallDemoSource
import video.pose.app.ui.media.MediaReviewTargets
import androidx.compose.ui.platform.LocalDensity
import video.pose.app.ui.media.searchRunDoor
import video.pose.app.ui.media.LinkShareViews
import video.pose.app.AppGraph
import video.pose.app.album.ClipKey
import video.pose.app.album.EmptyRunMarks
import video.pose.app.account.loggedIn
import video.pose.app.camera.AppSettings
import video.pose.app.chat.ChannelLinkState
import video.pose.app.chat.ChannelVisibility
import video.pose.app.chat.GroupInviteAnswer
import video.pose.app.chat.InviteRequestState
import video.pose.app.chat.RetainedJoin
import video.pose.app.chat.TalkPictureRequest
import video.pose.app.nearby.rangetest.ProductionRangeTestEnvironment
import video.pose.app.nearby.rangetest.UnavailableRangeTestGate
import video.pose.app.ui.account.LoginScreen
import video.pose.app.album.archive.ArchiveMediaRef
import video.pose.app.ui.album.ArchivePlayerScreen
import video.pose.app.ui.album.ClipPlayerScreen
import video.pose.app.ui.album.player.comments.CommentNames
import video.pose.app.ui.album.CompareResolver
import video.pose.app.ui.album.CompareScreen
import video.pose.app.ui.album.CompareSource
import video.pose.app.ui.album.defaultCompareLabel
import video.pose.app.ui.album.compareRunPaneLabel
import video.pose.app.ui.album.NO_PLAYER_TALK
import video.pose.app.ui.album.ClipFrames
import video.pose.app.ui.album.PlayerCompareChooser
import video.pose.app.ui.album.openPlayerCompare
import video.pose.app.ui.album.openTalkComparisons
import video.pose.app.ui.calls.PlayerWorkspaceState
import video.pose.app.album.RecentVideos
import video.pose.app.ui.calls.RecordInCallConfirm
import video.pose.app.exit.ExitResult
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.album.EmptyAlbumClips
import video.pose.app.ui.album.RecycleBinScreen
import video.pose.app.ui.archive.ArchiveBrowserModel
import video.pose.app.ui.archive.ArchiveBrowserScreen
import video.pose.app.ui.debug.RangeTestScreen
import video.pose.app.ui.debug.StatusScreen
import video.pose.app.ui.target.TargetListItem
import video.pose.app.ui.target.TargetListScreen
import video.pose.app.ui.target.TargetEdit
import video.pose.app.ui.target.TargetRegion
import video.pose.app.ui.target.TargetSetupScreen
import video.pose.app.ui.target.rememberTargetPickers
import video.pose.app.target.TargetRecognitionReport
import video.pose.app.ui.home.HomeModel
import video.pose.app.ui.home.HomeShell
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.home.RecordScreen
import video.pose.app.ui.people.PeopleScreen
import video.pose.app.ui.people.nextLastSeenTick
import video.pose.app.ui.people.nextLocalMinute
import video.pose.app.ui.people.nextPresenceFlip
import video.pose.app.ui.people.channelInvite
import video.pose.app.ui.people.peopleRows
import video.pose.app.ui.settings.SettingsPage
import video.pose.app.ui.summary.SummaryDoors
import video.pose.app.ui.support.SupportScreen
import video.pose.app.ui.summary.SummaryTab
import video.pose.app.ui.summary.SummaryTabRequestsEffect
import video.pose.app.ui.summary.summaryDemoOpen
import video.pose.app.ui.summary.summaryLabels
import video.pose.app.ui.summary.summaryRunOpen
import video.pose.app.ui.talk.TalkDirectory
import video.pose.app.ui.talk.TalkJoinState
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkVisibility
import video.pose.app.ui.talk.TalkRunOpener
import video.pose.app.album.Copy
import video.pose.app.album.CopyProgress
import video.pose.app.album.RunLookup
import video.pose.app.chat.ChatEnvelope
import video.pose.app.chat.TalkOpenRequests
import video.pose.app.chat.TalkRunOpenRequest
import video.pose.app.chat.TalkRunPickRequest
import video.pose.app.ui.album.TalkClipPickScreen
import video.pose.app.ui.talk.TalkNotice
import video.pose.core.interval.RunKey
import android.widget.Toast
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.delay
import video.pose.app.ui.talk.TalkNoChannels
import video.pose.app.ui.talk.TalkConversationHost
import video.pose.app.ui.talk.PublishTalkConversation
import video.pose.app.ui.talk.settingsChatBinCount
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.ReplayRun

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
    // The search hit a take was opened from (its moment and snippet), kept while the player or Compare shows.
    val searchOpen = remember { mutableStateOf<SearchOpen?>(null) }
    LaunchedEffect(screen.value) { hideSearchOutsidePlayers(screen, searchOpen) }
    val tab = remember { mutableStateOf(if (graph.appSettings.landOnPeople.value) HomeTab.PEOPLE else HomeTab.RECORD) }
    val loginFrom = remember { mutableStateOf<Screen?>(null) }
    val playerFrom = remember { mutableStateOf(Screen.HOME) }
    val supportFrom = remember { mutableStateOf(Screen.HOME) }
    val settingsStart = remember { mutableStateOf(SettingsPage.ROOT) }
    val peopleOverlay = remember { mutableStateOf<PeopleOverlay?>(null) }
    val groupsOpen = remember { mutableStateOf(false) }
    val joinChannelOpen = remember { mutableStateOf(false) }
    val disclosing = remember { mutableStateOf(false) }
    val editingPhone = remember { mutableStateOf<String?>(null) }
    val removingPhone = remember { mutableStateOf<String?>(null) }
    val forgetNotice = remember { mutableStateOf<String?>(null) }
    val rowInviteFor = remember { mutableStateOf<String?>(null) }
    val selfSheetRequest = remember { mutableStateOf(false) }
    val addSheetRequest = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val home = remember { HomeModel(graph, scope) }
    val context = LocalContext.current
    val viewState = graph.view.collectAsStateWithLifecycle()
    val view by viewState
    // The mount opens after the first frame; view.deviceId is set when it does.
    val targetMount = view.deviceId?.let { graph.existingMount() }
    val savedTargets by remember(targetMount) {
        targetMount?.let { m -> m.db.targetDao().observeSetting(m.deviceId).map { m.targetSettings.targets(it) } }
            ?: flowOf(emptyList())
    }.collectAsStateWithLifecycle(emptyList())
    val homeState = home.state.collectAsStateWithLifecycle()
    val rider by graph.rider.collectAsStateWithLifecycle()
    val pairingState = graph.pairing.collectAsStateWithLifecycle()
    val choosing = remember { mutableStateOf(false) }
    val recordModes = remember { RecordModeHost(graph, scope, { choosing.value }) { choosing.value = it } }
    val watchOptions = remember { mutableStateOf<List<IndexedPlaybackSelection>?>(null) }
    val exitBusy = remember { mutableStateOf(false) }
    // The album take the clip player shows: its camera (owner) and run.
    val playerClip = remember { mutableStateOf<ReplayRun?>(null) }
    // What the compare screen shows: the archive browser's or the player's picks, or a comparison from Talk.
    val compareSources = remember { mutableStateOf<List<CompareSource>>(emptyList()) }
    // The media player and the call's present player share the root's navigation; neither player
    // screen writes its drafts yet. The call's present player plays its own take (PoseRootCallWatch).
    val playerArgs = remember { mutableStateOf<ArrayList<String>?>(null) }
    val mediaPlayer = remember { PlayerWorkspaceState(screen, playerArgs, playerFrom, compareSources, playerClipState = playerClip) }
    val presentPlayer = remember { PlayerWorkspaceState(screen, playerArgs, playerFrom, compareSources) }
    val exitMessage = remember { mutableStateOf<String?>(null) }
    val exitStopAsk = remember { mutableStateOf(false) }
    // No holder of a Talk draft is written yet.
    val talkDraftDirty = remember { mutableStateOf(false) }
    val exitAction = remember {
        exitNowFn(graph, exitBusy, exitMessage, presentPlayer, talkDraftDirty, mediaPlayer.playerDraftDirtyState,
            mediaPlayer.compareDirtyState, mediaPlayer.comparePendingState, compareSources, context, exitStopAsk)
    }
    // One reader per mount: a new one on every composition would renew the browser's model with it.
    val archivePort = remember(graph.existingMount()) { graph.backupArchive() }
    // The archive browser's state: the item the archive player shows (by its key), the angle chooser, an opened
    // picture, the notice, and the namespace and navigation generation a read was started on.
    val archiveNotice = remember { mutableStateOf<String?>(null) }
    val archivePlayerRef = remember { mutableStateOf<String?>(null) }
    val archiveAngleRefs = remember { mutableStateOf<List<ArchiveMediaRef>?>(null) }
    val archiveAttachment = remember { mutableStateOf<Bitmap?>(null) }
    val archiveNavGeneration = remember { mutableStateOf(0) }
    val archiveNamespace = remember { mutableStateOf<String?>(null) }
    val archiveDraftToken = remember { mutableStateOf(0L) }
    val archiveDraftText = remember { mutableStateOf<String?>(null) }
    val archiveDraftAccount = remember { mutableStateOf<String?>(null) }
    val archiveDraftEpoch = remember { mutableStateOf(0L) }
    val archiveDraftNotice = remember { mutableStateOf<String?>(null) }
    val playbackAdmitted: () -> Boolean = remember { { !exitBusy.value && !graph.exitInFlight() } }
    val archiveActions = remember {
        PoseRootArchiveActions(
            archiveNotice, archivePlayerRef, playerFrom, screen, archiveAngleRefs, compareSources, graph, scope,
            archiveNavGeneration, archiveNamespace, archiveAttachment, exitBusy, playbackAdmitted, archiveDraftToken,
            archiveDraftText, archiveDraftAccount, archiveDraftEpoch, archiveDraftNotice, tab,
        )
    }
    val archive = archivePort?.let { port -> remember(port) { ArchiveBrowserModel(port, scope, archiveActions) } }
    val archiveState = archive?.state?.collectAsStateWithLifecycle()
    SideEffect { archiveNamespace.value = archiveState?.value?.selected }
    val settings = graph.appSettings
    val feedbackSink = remember {
        AndroidRecordingFeedback(context, { settings.voices.value[it] }) {
            AppSettings.resolveSpeech(settings.speechLanguage.value, settings.accountSpeechLanguage.value, AppLanguage.lang)
        }
    }
    DisposableEffect(feedbackSink) { FeedbackSinkDisposer(feedbackSink) }
    // The rider's run is told in voice, tones and vibration while the app is started.
    val feedback = remember { RecordingFeedback() }
    val emptyRider = remember { MutableStateFlow(RiderControl.View()) }
    val recordingVoice = settings.recordingVoice.collectAsStateWithLifecycle()
    val recordingTones = settings.recordingTones.collectAsStateWithLifecycle()
    val recordingVibration = settings.recordingVibration.collectAsStateWithLifecycle()
    val feedbackOptions = remember { derivedStateOf { Triple(recordingVoice.value, recordingTones.value, recordingVibration.value) } }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(rider) { feedbackRiderLifecycle(lifecycleOwner, rider, emptyRider, feedback, feedbackSink, feedbackOptions) }
    // An end the cameras have not confirmed is said again while it can be retried.
    val riderView = (rider?.view ?: emptyRider).collectAsStateWithLifecycle()
    val riderFacts = riderView.narrow(::riderFactsFromView)
    // The cameras of each run begun are kept for the Record tab's "Use last cameras".
    LaunchedEffect(riderFacts.value.run) { saveCameraIds(graph, riderView) }
    LaunchedEffect(riderFacts.value.endRequested, riderFacts.value.canRetryEnd) {
        stopWaitingRepeat(lifecycleOwner, riderFacts, rider, emptyRider, feedback, feedbackOptions, feedbackSink)
    }
    // Login yields to Home > Record, where Stop is, while this phone's camera starts or records, a run is active or its end
    // can be retried.
    val loginHeldByRecording = screen.value == Screen.LOGIN && recordingOutranksLogin(homeState.value.local?.state, riderFacts.value)
    LaunchedEffect(loginHeldByRecording) { clearLoginHeldRecording(loginHeldByRecording, loginFrom, screen, tab) }
    // Turning the background camera on asks for the disclosure first, until it has been accepted once.
    val setBackgroundCamera: (Boolean) -> Unit = { on ->
        if (on && !settings.disclosed()) disclosing.value = true else graph.setBackgroundCamera(on)
    }
    val permissions = rememberPermissionState(remember { rootPermissions() })
    val permissionsRequested = rememberSaveable { mutableStateOf(false) }
    val chatState = graph.chat.collectAsStateWithLifecycle()
    val chat by chatState
    val talkVm = remember(chat) { chat?.openTalk() }
    val talkModelState = (talkVm?.model ?: remember { MutableStateFlow(TalkModel()) }).collectAsStateWithLifecycle()
    val talkModel by talkModelState
    // Each join's outcome: it closes the join screen it came from (closeJoinOverlayOnJoin) and opens a shared target (ShareLinkEffect).
    val talkJoinState = (talkVm?._join ?: remember { MutableStateFlow(TalkJoinState()) }).collectAsStateWithLifecycle()
    // A join begun from the Chat tab's join sheet ends back on the Chat tab, on the joined channel's conversation.
    val joinFrom = remember { mutableStateOf<HomeTab?>(null) }
    LaunchedEffect(joinChannelOpen.value) { if (joinChannelOpen.value) joinFrom.value = tab.value }
    LaunchedEffect(talkJoinState.value.seq) {
        val joining = peopleOverlay.value is PeopleOverlay.Join
        closeJoinOverlayOnJoin(talkJoinState, peopleOverlay)
        if (joining && peopleOverlay.value == null && joinFrom.value == HomeTab.TALK) tab.value = HomeTab.TALK
    }
    val summaries = chat?.daySummaries
    val summaryDot by (summaries?.dot ?: remember { MutableStateFlow(false) }).collectAsStateWithLifecycle()
    val openSettings: (SettingsPage) -> Unit = remember {
        { page -> settingsStart.value = page; screen.value = Screen.SETTINGS }
    }
    SummaryTabRequestsEffect(summaries) { tab.value = it }
    val talkPictureRequest = (talkVm?.pictureRequests ?: remember { MutableStateFlow<TalkPictureRequest?>(null) })
        .collectAsStateWithLifecycle()
    RootTalkPickers(talkVm, talkPictureRequest, context)
    // Attach's Video opens the clip pick (PICK_CLIP_FOR_TALK), whose pick is sent as the channel's run card.
    val talkRunPickRequest = (talkVm?.runPickRequests ?: remember { MutableStateFlow<TalkRunPickRequest?>(null) })
        .collectAsStateWithLifecycle()
    LaunchedEffect(talkRunPickRequest.value) { talkRunPickHandler(talkVm, talkRunPickRequest, screen) }
    // A background camera held back only by the camera permission or notices comes back once they are given.
    val notificationsEnabled = rememberNotificationsEnabled()
    LaunchedEffect(permissions.missing, notificationsEnabled) { backgroundCameraCheck(graph) }
    // A permission given or taken may unblock the nearby links.
    LaunchedEffect(permissions.missing) { nearbyPermissionCheck(graph) }

    // Saved comparisons sync with the account each time the app comes to the front.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) { syncWhenStarted(lifecycle, graph) }
    LaunchedEffect(lifecycle) { notifyWhenResumed(lifecycle, graph) }

    // The permissions are asked for once, at the first start.
    LaunchedEffect(Unit) { requestPermissionsOnce(permissions, permissionsRequested) }

    // Signing in leaves the login screen for the screen it was opened from.
    LaunchedEffect(accountState.loggedIn) { loginScreenEffect(accountState.loggedIn, graph, screen, loginFrom) }
    LaunchedEffect(screen.value) { accountRefreshEffect(graph, screen) }
    LaunchedEffect(screen.value, tab.value) {
        closeGroups(groupsOpen)
        closePeopleOverlayOffPeopleTab(screen, tab, peopleOverlay)
        dropSelfSheetRequestOffPeopleTab(screen, tab, selfSheetRequest)
        dropAddSheetRequestOffPeopleTab(screen, tab, addSheetRequest)
    }
    val openLogin: (Screen) -> Unit = remember { PoseRootLoginOpener(loginFrom, screen) }
    // The remote viewfinder: a paired camera's preview lease (opened from Home and the Devices tab before the
    // screen shows), played by a replay that lives as long as the screen, which closes it when it leaves.
    val onRemote = screen.value == Screen.REMOTE_VIEWFINDER
    val remoteReplay = remember(targetMount, onRemote) { if (onRemote) RiderReplay.from(graph) else null }
    DisposableEffect(remoteReplay) { ReplayDisposer(remoteReplay) }
    val replayNow = rememberUpdatedState(remoteReplay)
    val bindings = view.deviceId?.let { graph.existingControlBindings() }
    val remotePreview = remember(targetMount, bindings, rider) {
        val m = targetMount; val b = bindings; val r = rider
        if (m == null || b == null || r == null) null else RiderPreview(m.deviceId, scope, RiderPreview.Ports(
            context = { loadPreviewContext(r) ?: ("" to 0L) },
            receiver = { runCatching { ReceiverDeclarationRef(graph)() }.getOrNull() },
            exchange = { camera -> exchangeIdForCamera(m, graph, camera) },
            pairing = { camera -> m.db.trustedPeerDao().transportExchange(camera).map { it.firstOrNull().orEmpty() } },
            command = { checkNotNull(PreviewCommandCall(b)(it)) },
            play = { replayNow.value?.start(it) },
            stopPlayback = { replayNow.value?.closeReplay() },
            contextFor = { camera -> checkNotNull(previewRemoteCamera(r, camera)) },
        ))
    }
    // REPLAY: a paired camera's run, watched (startWatch) from the Record tab's replay or the device picker on a
    // replay that lives with the mount.
    val watchCameraId = remember { mutableStateOf<String?>(null) }
    val watchReplay = remember(targetMount) { targetMount?.let { RiderReplay.from(graph) } }
    DisposableEffect(watchReplay) { ReplayDisposer(watchReplay) }
    val startWatch: (IndexedPlaybackSelection) -> Unit =
        remember(watchReplay) { watchReplay?.let { StartWatchAction(it, watchCameraId, playerFrom, screen) } ?: {} }
    LaunchedEffect(screen.value, watchReplay) { autoStartReplay(watchReplay, screen, watchCameraId, rider) }
    val remoteControls = remember(bindings, onRemote) { bindings?.takeIf { onRemote }?.let { RemoteViewfinderControls.from(it, scope) } }
    DisposableEffect(remoteControls) { PoseRootControlsDisposer(remoteControls) }
    val targetHistoryRequested = remember { mutableStateOf(false) }
    // The target pages: a picture picked for a new or replaced target opens the editor, a picked video is tested.
    val targetEdit = remember { TargetEdit() }
    val targetTestReport = remember { mutableStateOf<TargetRecognitionReport?>(null) }
    val targetPickers = rememberTargetPickers(graph, targetEdit, targetTestReport) { screen.value = Screen.TARGET_SETUP }
    // Back from any screen but Home and Login leaves it the way its own back button does.
    BackHandler(screen.value != Screen.HOME && screen.value != Screen.LOGIN) { back(screen, settingsStart, supportFrom) }
    // The album's clips once AppGraph has opened the album's parts.
    val albumClips = graph.albumParts?.clips ?: EmptyAlbumClips
    // The server's refusals of bin actions show as toasts, whichever screen is up.
    LaunchedEffect(albumClips) { collectLifecycleNotices(albumClips, context) }
    // A Talk card's run plays in the clip player; one not on this phone is looked up in the card's channel.
    val runOpener = remember(albumClips) {
        val play = { camera: String, run: ChatEnvelope.Run ->
            playerClip.value = ReplayRun(camera, RunKey(run.sessionId, run.runId))
            playerFrom.value = screen.value
            screen.value = Screen.CLIP_PLAYER
            true
        }
        TalkRunOpener(
            local = { run -> albumClips.clips.value.any { it.key == ClipKey(run.sessionId, run.runId) } && play(run.cameraId, run) },
            lookup = { channel, session, run -> lookupRun(graph, channel, session, run) ?: RunLookup.Unreachable },
            route = albumClips.playback::route, copyReady = { albumClips.copyProgress(it) == CopyProgress.DONE },
            copyProgress = { albumClips.copyProgress(it) }, copyChanges = albumClips.copyChanges,
            fetchCopy = { albumClips.download(ClipKey(it.sessionId, it.runId), it.cameraId) },
            open = { run, key -> play(key.cameraId, run) },
            notify = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
        )
    }
    // Each request is marked handled as it is taken, so the same card tapped again opens again.
    val runOpenRequest = (talkVm?.runOpenRequests ?: remember { MutableStateFlow<TalkRunOpenRequest?>(null) }).collectAsStateWithLifecycle()
    LaunchedEffect(talkVm, runOpener, runOpenRequest.value) { talkRunOpenEffect(talkVm, scope, runOpenRequest, runOpener) }
    // A Talk card's comparison opens on the compare screen.
    LaunchedEffect(chat?.comparisonActions) { chat?.comparisonActions?.let { openTalkComparisons(it, mediaPlayer) } }
    // The talk notice's tap (MainActivity offers its intent to TalkOpenRequests) opens the Talk tab on its group.
    LaunchedEffect(talkVm) {
        if (talkVm != null) TalkOpenRequests.requests.collect { if (it > 0) {
            tab.value = HomeTab.TALK
            TalkOpenRequests.takeGroup()?.let { group -> talkVm.actions?.selectGroup(group) }
            TalkOpenRequests.clear()
        } }
    }

    // The people rows, and this phone's camera access over them (Settings shows it, People's sheet edits it).
    val identities by graph.albumPhoneIdentities.collectAsStateWithLifecycle()
    val people = peopleRows(homeState.value.phones, talkModel, identities, accountState.loggedIn)
    val cameraAccess = rootCameraAccess(graph, scope, people, talkModel)
    // A video thread's card opens its take in the player at the thread (openVideoThread), once at a time.
    val clipList = albumClips.clips.collectAsStateWithLifecycle()
    val threadsOpening = remember { mutableSetOf<String>() }
    val recentVideos = remember { RecentVideos(context) }
    val openThreadCard: (VideoThreadCardModel, Boolean) -> Unit = { card, play ->
        if (threadsOpening.add(card.threadId)) scope.launch {
            openVideoThread(play, card, graph, threadsOpening, clipList, albumClips, mediaPlayer,
                talkModel.groups.firstOrNull { it.selected }?.id.orEmpty(), tab, recentVideos, context)
        }
    }
    // A call's chat (More > Chat) draws the conversation Talk publishes.
    talkVm?.let { PublishTalkConversation(graph, it, talkModelState, { groupsOpen.value = true }, { openSettings(SettingsPage.ROOT) }, openThreadCard) }
    // A call's recording, opened from the review, plays in the clip player through the call clip source.
    val callRecordings = rememberCallClipSource(LocalCallsParts.current)
    CallRecordingDoorEffect(callRecordings) { key ->
        playerClip.value = ReplayRun(CallClips.CAMERA, RunKey(key.sessionId, key.runId))
        playerFrom.value = Screen.HOME
        screen.value = Screen.CLIP_PLAYER
    }
    // The saved-comparison dialogs' states (RootDialogs below): the Media tab's review opens Rename and Delete, Compare's
    // Save and Save & send to Chat the save dialog.
    val savedSaveRequest = remember { mutableStateOf<Triple<List<CompareSource>, List<Long>, Int>?>(null) }
    val savedSaveWorkspace = remember { mutableStateOf(mediaPlayer) }
    val savedProjectNotice = remember { mutableStateOf<String?>(null) }
    // What Compare's Send to Chat answered ("Sent to …", "Could not send"): a pill over Compare, cleared after 4 s.
    val runShareNotice = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(runShareNotice.value) { runShareNoticeClear(runShareNotice) }
    val projectRename = remember { mutableStateOf<SavedComparison?>(null) }
    val projectDelete = remember { mutableStateOf<List<SavedComparison>?>(null) }
    val savedDialogPrincipal = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val projectTitleDraft = remember { mutableStateOf("") }
    // The public library's videos: what a summary's links and Compare's demo panes name.
    val publicLibrary by remember(view.deviceId) {
        graph.library(false)?.view("demos", graph.libraryAccountFlow(view.deviceId.orEmpty())) ?: flowOf(LibraryView("demos", loaded = false))
    }.collectAsStateWithLifecycle(LibraryView("demos", loaded = false))
    val publicDemos = remember(publicLibrary) { publicLibrary.liveItems().map { it.published() } }
    // The library follows the watch room's navigation (the review's and Public's folders, the call's picker): Detach and
    // Follow write navFollow, whose detach holds while the room does (dropDetachWhenRoomLeft).
    val navFollow = remember { mutableStateOf(NavFollowState()) }
    // A member (a comment's author, the presenter) as the channel open in talk names it: the person, else the phone's name.
    val memberNames = remember { CommentNames { creator, _ -> graph.selectedPerson(creator) ?: graph.rosterName(creator) } }
    val roomView = (graph.albumParts?.watch?.view ?: remember { MutableStateFlow(WatchRoomView()) }).collectAsStateWithLifecycle()
    LaunchedEffect(roomView.value.owns) { dropDetachWhenRoomLeft(roomView, navFollow) }
    val watchNav = watchNavBinding(graph.albumParts?.watch, roomView.value, navFollow,
        roomView.value.leader?.let { memberNames.name(it, "") }, rememberWatchInCall(talkModel.groups.firstOrNull { it.selected }?.id))
    // Watching together inside the call of the channel open in Talk: Present > Video's picker, the call's stage.
    PoseRootCallWatch(graph, talkModel, presentPlayer, albumClips, callRecordings, view.deviceId, publicLibrary, view.cameraIdle, navFollow)
    // A public video opened from the public library plays from the demos' own browser, streamed while its copy comes.
    val demoPlayer = rememberCallDemoSource(remember(targetMount) { view.deviceId?.let(graph::demoClipSource) })
    val reviewMap by (graph.albumParts?.reviews?.reviews ?: remember { MutableStateFlow(emptyMap()) }).collectAsStateWithLifecycle()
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
            val state by homeState
            LaunchedEffect(people) { clearLandOnPeopleIfOthers(people, graph) }
            val (homeActions, peopleActions) = rootActions(
                graph, scope, context, viewState, pairingState, homeState, screen, tab, editingPhone, removingPhone,
                choosing, addSheetRequest, watchOptions, groupsOpen, peopleOverlay, joinChannelOpen, rider, recordModes,
                remotePreview, permissions,
                chooseAll = { ids -> if (!choosing.value) { choosing.value = true; scope.launch { chooseAllTask(ids, rider, choosing) } } },
                setBackgroundCamera, people, accountState.loggedIn, talkVm, editAccess = cameraAccess.editAccess, openSettings, openLogin,
                startWatch = startWatch,
            )
            val lastCameraIds by graph.appSettings.lastCameraIds.collectAsStateWithLifecycle()
            // The recording key on screen presses the Record tab's REC and STOP.
            if (tab.value == HomeTab.RECORD) RecordTabKey(graph, recordModes, rider, view.deviceId, onRecordingKey)
            // A recording started while a call holds the audio waits for this confirmation.
            RecordInCallConfirm(recordModes.inCallGate)
            HomeShell(
                state,
                tab.value,
                onTab = { tab.value = it },
                onStopThisCamera = homeActions.stopThisCamera,
                onGoToRecord = { tab.value = HomeTab.RECORD },
                talkUnheard = talkModel.unheardCount,
                summaryDot = summaryDot,
            ) {
                // TALK shows its empty state until a channel exists, then the selected channel's conversation.
                when (tab.value) {
                    // The review (the public cell, the album's takes, saved comparisons and calls by day, as a grid or
                    // a list by Settings) over the rider's album, and the search. A take opened from it plays in the
                    // clip player, a saved comparison in Compare.
                    HomeTab.MEDIA -> if (remember(graph.existingMount()) { graph.library(false) } != null) {
                        val deviceId = view.deviceId
                        val publicView by remember(deviceId) {
                            graph.library(false)?.view("demos", graph.libraryAccountFlow(deviceId.orEmpty()))
                                ?: flowOf(LibraryView("demos", loaded = false))
                        }.collectAsStateWithLifecycle(LibraryView("demos", loaded = false))
                        val host = MediaTabHost(graph, deviceId, context, scope, publicView, captureQuiet = false,
                            pasteRuns = { runs -> scope.launch { publishRunsToPublic(graph, runs).takeIf { it.isNotEmpty() }?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } } },
                            copyToPublic = { clips, folder -> scope.launch { publishClipsToPublic(graph, deviceId.orEmpty(), clips, folder) } })
                        // A followed presenter's library is the one shown: Public for its public library, else the review.
                        LaunchedEffect(watchNav.request) {
                            watchNav.request?.takeIf { followsPresenterTab(navFollow.value, it.roomId) }?.let { MediaNav.inPublic = it.nav.tab == WatchNavTab.DEMOS }
                        }
                        MediaReviewTargets(reviewMap) { MediaTab(
                            host,
                            review = {
                                Column {
                                    val callHeld = remember { mutableStateOf<CallRunEntry?>(null) }
                                    val callSay = { said: String? -> said?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }; Unit }
                                    val callExport = rememberCallExport(LocalCallsParts.current, callSay)
                                    val comparisons by (graph.savedComparisons()?.projects ?: remember { MutableStateFlow(emptyList()) })
                                        .collectAsStateWithLifecycle()
                                    // The takes' tiles and the folders' covers shown ask the album for their posters.
                                    CompositionLocalProvider(LocalWantPoster provides albumClips::wantPoster,
                                        LocalWantCoverPoster provides albumClips::wantCoverPoster) { AlbumClipList(graph, albumClips, settings.reviewGrid.collectAsStateWithLifecycle().value,
                                        comparisons.filterNot { it.deleted }, calls = rememberCallRunEntries(talkModel),
                                        rememberReviewFolders(graph, talkModel.groups.firstOrNull { it.selected }?.id, deviceId.orEmpty()),
                                        onOpen = { clip, camera ->
                                            playerClip.value = ReplayRun(camera, RunKey(clip.key.sessionId, clip.key.runId))
                                            playerFrom.value = Screen.HOME
                                            screen.value = Screen.CLIP_PLAYER
                                        },
                                        onWatch = { clip -> watchReplay?.let { replay -> scope.launch {
                                            WatchClipSelections(rider, clip, replay, watchCameraId, playerFrom, screen, watchOptions) } } },
                                        onPublic = { MediaNav.inPublic = true },
                                        onCompare = { openSavedComparison(mediaPlayer, it) },
                                        onRenameComparison = { savedDialogPrincipal.value = currentPrincipal(graph); projectTitleDraft.value = it.title; projectRename.value = it },
                                        onDeleteComparison = { savedDialogPrincipal.value = currentPrincipal(graph); projectDelete.value = listOf(it) },
                                        onOpenCall = { call -> talkModel.groups.firstOrNull { it.selected }?.let { openCallRecording(call.span, it.id, call.title) } },
                                        onHoldCall = { callHeld.value = it },
                                        onCues = graph.albumParts?.cues?.let { { screen.value = Screen.CUES } },
                                        watch = watchNav,
                                    ) }
                                    callHeld.value?.let { held ->
                                        CallHoldSheet(held, LocalCallsParts.current, callExport, scope,
                                            talkModel.groups.firstOrNull { it.selected }?.name, { talkVm?.selectionAtPress() },
                                            { card, expect -> talkVm?.shareRun(card, null, null, expect) == true }, callSay) { callHeld.value = null }
                                    }
                                    remember(graph.existingMount()) { graph.riderAlbum(scope) }?.let { album ->
                                        RiderAlbum(album, onBack = { tab.value = HomeTab.RECORD }, onOpen = { opened ->
                                            if (opened is AlbumOpen.Replay) {
                                                playerClip.value = opened.selection.run
                                                playerFrom.value = Screen.HOME
                                                screen.value = Screen.CLIP_PLAYER
                                            }
                                        })
                                    }
                                }
                            },
                            publicLibrary = { PublicLibraryScreen(host, watchNav) { item ->
                                val entry = item.published()
                                demoPlayer?.show(publicDemos, entry)
                                playerArgs.value = arrayListOf(entry.id, DemoClips.RUN, "", "", "", "", "", "", "", "demo")
                                playerClip.value = ReplayRun(entry.cameraId, RunKey(entry.id, DemoClips.RUN))
                                playerFrom.value = Screen.HOME
                                screen.value = Screen.CLIP_PLAYER
                            } },
                            // A run found opens in the clip player; a public video, the public library it is in. The search
                            // covers the channel open in Talk (its library's folders, its members as people).
                            search = { mixed, onClose ->
                                val clips by albumClips.clips.collectAsStateWithLifecycle()
                                val channel = talkModel.groups.firstOrNull { it.selected }?.id
                                val channelView by remember(channel, deviceId) {
                                    channel?.let { graph.library(false)?.view(it, graph.libraryAccountFlow(deviceId.orEmpty())) } ?: flowOf(null)
                                }.collectAsStateWithLifecycle(null)
                                MediaSearchHost(graph, deviceId, channel, mixed, clips, channelView, publicView,
                                    MediaSearchDoors({ rider, session, run, hit ->
                                        searchRunDoor(clips, rider ?: deviceId.orEmpty(), session, run, hit)?.let { open ->
                                            searchOpen.value = hit
                                            playerClip.value = ReplayRun(open.cameraId, RunKey(session, run))
                                            playerFrom.value = Screen.HOME
                                            screen.value = Screen.CLIP_PLAYER
                                        }
                                    }, { _, _ -> MediaNav.inPublic = true; onClose() }), onClose, members = talkModel.members)
                            },
                        ) }
                    }
                    HomeTab.RECORD -> RecordScreen(
                        state, permissions.missing.map { it.why }, homeActions,
                        notificationsEnabled = notificationsEnabled,
                        onEnableNotifications = { openNotificationSettings(context) },
                        batteryOptimisationNeeded = !rememberBatteryOptimisationIgnored(),
                        onBatteryOptimisation = { BatteryOptimisation.request(context) },
                        lastCameraIds = lastCameraIds,
                        talk = talkModel,
                        onGroups = { groupsOpen.value = true },
                        page = recordModes.page(state, lastCameraIds, view.deviceId, homeActions.stopThisCamera, rider),
                        readings = homeState,
                    )
                    HomeTab.PEOPLE -> {
                        // The rows are judged again at the next instant one of them changes: a sighting leaving the online
                        // window, a last-seen step, a member's local minute.
                        val nowMs by produceState(System.currentTimeMillis(), people) {
                            while (true) {
                                value = System.currentTimeMillis()
                                val next = listOfNotNull(nextPresenceFlip(people, value), nextLastSeenTick(people, value), nextLocalMinute(people, value))
                                    .minOrNull() ?: break
                                delay((next - value).coerceAtLeast(1L))
                            }
                        }
                        PeopleScreen(people, talkModel, peopleActions, nowMs)
                    }
                    // A summary's links name the album's takes (opened in the clip player) and the public library's videos
                    // (opened there); a link to neither says it is deleted.
                    HomeTab.SUMMARY -> {
                        val summaryClips by albumClips.clips.collectAsStateWithLifecycle()
                        SummaryTab(
                            summaries,
                            talkModel,
                            summaryLabels(summaryClips, publicDemos, talkModel.rows),
                            SummaryDoors(
                                openRun = { link ->
                                    summaryRunOpen(summaryClips, link)?.let { open ->
                                        playerClip.value = ReplayRun(open.cameraId, RunKey(open.key.sessionId, open.key.runId))
                                        playerFrom.value = Screen.HOME
                                        screen.value = Screen.CLIP_PLAYER
                                    } != null
                                },
                                openDemo = { link ->
                                    summaryDemoOpen(publicDemos, link)?.let { tab.value = HomeTab.MEDIA; MediaNav.inPublic = true } != null
                                },
                            ),
                            onGroups = { groupsOpen.value = true },
                            onSettings = { openSettings(SettingsPage.ROOT) },
                        )
                    }
                    HomeTab.TALK -> talkVm?.actions?.let { actions ->
                        if (talkModel.groups.isEmpty()) {
                            TalkNoChannels(talkModel, actions, onJoin = { joinChannelOpen.value = true },
                                onLogin = { openLogin(Screen.HOME) }, signedIn = accountState.loggedIn)
                        } else {
                            TalkConversationHost(graph, talkVm, talkModelState, onGroups = { groupsOpen.value = true },
                                onSettings = { openSettings(SettingsPage.ROOT) }, openThreadCard)
                        }
                    }
                    else -> Unit
                }
            }
            val talkPendingJoin by (talkVm?._pendingJoin ?: remember { MutableStateFlow<RetainedJoin?>(null) }).collectAsStateWithLifecycle()
            val talkInvite by (talkVm?._invite ?: remember { MutableStateFlow<GroupInviteAnswer.Value?>(null) }).collectAsStateWithLifecycle()
            val talkVisibility by (talkVm?._visibility ?: remember { MutableStateFlow<ChannelVisibility?>(null) }).collectAsStateWithLifecycle()
            val talkRowInvite by (talkVm?._rowInvite ?: remember { MutableStateFlow<GroupInviteAnswer.Value?>(null) }).collectAsStateWithLifecycle()
            val talkDirectory by (talkVm?._directory ?: remember { MutableStateFlow(TalkDirectory()) }).collectAsStateWithLifecycle()
            val talkInviteRequest by (talkVm?._inviteRequest ?: remember { MutableStateFlow(InviteRequestState.IDLE) })
                .collectAsStateWithLifecycle()
            val talkChannelLink by (talkVm?._channelLink ?: remember { MutableStateFlow<ChannelLinkState?>(null) })
                .collectAsStateWithLifecycle()
            RootPeopleOverlays(
                graph, permissions, screen, tab, disclosing, editingPhone, removingPhone, forgetNotice, peopleOverlay,
                groupsOpen, rowInviteFor, joinChannelOpen, state.phones, people, accountState.loggedIn,
                albumAliases = graph.albumParts?.aliases,
                deviceName = { id -> state.phones.firstOrNull { it.id == id }?.name ?: id },
                talkVm, talkModel, talkJoinState.value, talkPendingJoin,
                talkVisibility = talkVisibility?.let { TalkVisibility(it.group, it.public, it.revision) }, talkDirectory,
                talkChannelInvite = channelInvite(talkInvite, talkModel), talkRowInvite = channelInvite(talkRowInvite, talkModel),
                talkInviteRequest, talkChannelLink, peopleActions,
                runUnresolved = riderFacts.value.runUnresolved, openLogin,
                addSheetRequestState = addSheetRequest, foregroundToken = foregroundToken,
                selfSheetRequestState = selfSheetRequest, cameraAccess = cameraAccess,
            )
        }
        Screen.LICENSES -> LicensesScreen(onBack = { back(screen, settingsStart, supportFrom) })
        Screen.RANGE_TEST -> view.deviceId?.let { id ->
            RangeTestScreen(
                remember(id) { ProductionRangeTestEnvironment(context, id) },
                UnavailableRangeTestGate,
                permissions,
                onBack = { back(screen, settingsStart, supportFrom) },
            )
        }
        Screen.DEVELOPER -> StatusScreen(graph, permissions, pairingState.value, rider, remoteReplay,
            onRangeTest = { screen.value = Screen.RANGE_TEST }, onBack = { back(screen, settingsStart, supportFrom) })
        Screen.SUPPORT -> SupportScreen(graph.support.controller, onBack = { back(screen, settingsStart, supportFrom) })
        // The browser's actions (PoseRootArchiveActions): a clip or demo opens in the archive player (a clip with
        // several angles asks which first), two to four picks compare, a picture opens over it, a voice note plays.
        Screen.ARCHIVE_BROWSER -> if (archive != null && archiveState != null) {
            // Active while shown and started: stopping or leaving deactivates it and ends archived voice.
            LifecycleStartEffect(archive) {
                archive.setActive(true)
                ArchiveStopOrDispose(this, archive, graph)
            }
            Box {
                ArchiveBrowserScreen(
                    archiveState.value,
                    archiveActions,
                    onSelectNamespace = archive::selectNamespaceAsync,
                    onSection = remember(archive) { SetArchiveSectionReference(archive) },
                    onSearch = remember(archive) { SetArchiveSearchReference(archive) },
                    onToggleCompare = remember(archive) { ToggleCompareAction(archive) },
                    onCompare = remember(archive) { CompareAction(archive) },
                )
                archiveNotice.value?.let {
                    Text(it, Modifier.align(Alignment.BottomCenter).padding(16.dp), color = Pose.textPrimary)
                }
            }
        }
        Screen.CLIP_PLAYER -> playerClip.value?.let { run ->
            // A call's recording is read from the call clip source, under the call rider.
            val callRun = run.owner == CallClips.CAMERA && callRecordings != null
            // A public video (argument 9 "demo", while the arguments name this run) is read from the demos' browser.
            val args = playerArgs.value?.takeIf { it.getOrNull(0) == run.key.sessionId && it.getOrNull(1) == run.key.runId }.orEmpty()
            val source = if (callRun) callRecordings else playerSourceOf(args, albumClips, { demoPlayer })
            ClipPlayerScreen(
                source, ClipKey(run.key.sessionId, run.key.runId), run.owner,
                rider = if (callRun) CallClips.RIDER else if (source is DemoClipSource) DemoClips.RIDER else graph.existingMount()?.deviceId.orEmpty(),
                marks = graph.albumParts?.marks ?: EmptyRunMarks,
                trims = graph.clipTrims(),
                comments = graph.albumParts?.comments,
                threadLane = graph.videoThreadScope(),
                onBack = { screen.value = playerFrom.value },
                captions = graph.videoCaptions,
                voiceovers = graph.albumParts?.voiceovers,
                voiceoverSession = graph.albumParts?.voiceoverSession,
                onCompare = { openPlayerCompare(mediaPlayer, albumClips.clips.value, ClipKey(run.key.sessionId, run.key.runId), run.owner,
                    graph.existingMount()?.deviceId.orEmpty()) },
                watch = graph.albumParts?.watch,
                reviews = graph.albumParts?.reviews, aliases = graph.albumParts?.aliases,
                onCopyToDemos = { k, rider, camera, title -> publishRunToPublic(graph, DemoRunSource(rider, k.sessionId, k.runId, camera), title) },
                threadTarget = graph.videoThreadTarget.collectAsStateWithLifecycle().value,
                onThreadTarget = remember { ConsumeVideoThreadTarget(graph) },
                onSendToTalk = talkVm?.takeIf { talkModelState.value.groups.any { it.selected } }?.let { vm ->
                    { clip, camera, notice -> sendRunToTalk(PoseRootShareRun(vm), scope, clip, camera, notice) }
                },
                onCamera = { camera -> playerClip.value = run.copy(owner = camera) },
                annotationVoice = graph.albumParts?.annotationVoice,
                commentNames = memberNames,
                speech = graph.speechSurfaces(),
                // The server's stream of a take whose copy is coming: a replay session over the album's selection of it.
                online = remember(graph) { OnlineStream({ checkNotNull(RiderReplay.from(graph)) }, { checkNotNull(albumOnlineSelection(graph, it)) }) },
                talkAudio = chat?.talkAudio ?: NO_PLAYER_TALK,
                search = searchOpen.value,
                voiceoverTranslations = graph.voiceoverTranslations,
            )
            PlayerCompareChooser(mediaPlayer, albumClips.clips.collectAsStateWithLifecycle().value, graph.existingMount()?.deviceId.orEmpty(),
                graph.mediaSearchPosters())
            // A public video's copy under the player's header: its progress, and Retry once it failed.
            DemoStreamCopyChip(source, ClipKey(run.key.sessionId, run.key.runId), run.owner, shown = true,
                Modifier.belowHeader(with(LocalDensity.current) { Pose.bar.roundToPx() }))
        }
        // The picks side by side (the archive browser's, the player's, or a comparison opened from Talk as it was sent);
        // back returns to the player, Talk or the browser it was opened from.
        Screen.COMPARE -> {
            val received = mediaPlayer.comparisonGlue.received
            val compareBack: () -> Unit = {
                if (mediaPlayer.playerCompare.backToPlayer) { mediaPlayer.playerCompare.backToPlayer = false; screen.value = Screen.CLIP_PLAYER }
                else if (received != null) { screen.value = Screen.HOME } else back(screen, settingsStart, supportFrom)
            }
            BackHandler(onBack = compareBack)
            // A run pane not on this phone offers Download (the album's copy, awaited before the pane resolves again); a
            // public video's pane plays its copy on this phone, looked up in the public library.
            // Each run pane wears its take's kept frame (ClipFrameLookup over the album's trims and camera rotations).
            val compareClips = albumClips.clips.collectAsStateWithLifecycle()
            val compareTalk = remember { MutableStateFlow(false) }
            LaunchedEffect(chat) { (chat?.talkAudio ?: flowOf(false)).collect { compareTalk.value = it } }
            CompareScreen(
                compareSources.value,
                remember(albumClips, archivePort, publicDemos) {
                    CompareResolver(albumClips, { graph.demoCopies(view.deviceId.orEmpty()) }, archivePort,
                        runFrame = ClipFrameLookup(ClipFrames(graph.clipTrims().trims, graph.clipTrims().cameraRotations), compareClips),
                        demoLookup = DemoLookup(publicDemos))
                },
                onDownload = { source ->
                    if (source is CompareSource.Run) {
                        val key = ClipKey(source.ref.sessionId, source.ref.runId)
                        albumClips.download(key, source.cameraId)
                        // The album's clips report no copyProgress; they are read again as the copy engine changes a
                        // copy, so the wait ends once the angle's copy is kept or refused.
                        withTimeoutOrNull(COMPARE_COPY_WAIT_MS) {
                            albumClips.clips.first { clips -> clips.firstOrNull { it.key == key }?.angles?.firstOrNull { it.cameraId == source.cameraId }
                                ?.copy.let { it == Copy.Offline || it is Copy.Unavailable } }
                        }
                    }
                },
                onBack = compareBack,
                onRemove = { source -> compareSources.value -= source },
                // A run pane is named by its take's title, else its camera's name.
                label = { mediaPlayer.comparisonGlue.label(it) ?: (it as? CompareSource.Run)?.let { run ->
                    compareRunPaneLabel(run, compareRunClip(compareClips, run.ref)?.title, graph.albumParts?.aliases?.phoneName(run.cameraId))
                } ?: defaultCompareLabel(it) },
                // Talk playback (a voice played, or a live talk connection) mutes the panes.
                talkAudio = compareTalk,
                initialArrangement = mediaPlayer.comparisonGlue.arrangement(),
                startPaused = received != null,
                onSave = { sources, offsets, focus -> openSaveDialog(graph, mediaPlayer, savedSaveWorkspace, savedDialogPrincipal, projectTitleDraft, savedSaveRequest, Triple(sources, offsets, focus), false) },
                onSendToTalk = { sources, offsets, focus -> openSaveDialog(graph, mediaPlayer, savedSaveWorkspace, savedDialogPrincipal, projectTitleDraft, savedSaveRequest, Triple(sources, offsets, focus), true) },
                // The group the panes play in is kept for the watch room (below) while Compare shows it.
                onGroup = { mediaPlayer.compareGroup = it },
            )
            ShareNotice(runShareNotice.value, Modifier.belowHeader(with(LocalDensity.current) { Pose.bar.roundToPx() }).padding(horizontal = Pose.gutter))
        }
        Screen.TARGET_LIST -> targetMount?.let { m ->
            TargetListScreen(
                targets = savedTargets.map { TargetListItem(it.profile.profileId, it.profile.label, it.imagePath, it.selected) },
                busy = targetEdit.busy, error = targetEdit.error,
                onSelect = { id, on -> scope.launch { m.targetSettings.select(id, on) } },
                onRename = { id, label -> scope.launch { m.targetSettings.rename(id, label) } },
                onAdd = targetPickers.add, onReplace = targetPickers.replace,
                onRemove = { id -> scope.launch { m.targetSettings.remove(id) } },
                onDone = { back(screen, settingsStart, supportFrom) },
                onTestVideo = targetPickers.testVideo, testing = targetEdit.testing,
            )
        }
        Screen.TARGET_SETUP -> TargetSetupScreen(targetEdit, onBack = { back(screen, settingsStart, supportFrom) }, onSave = {
            scope.launch {
                saveTarget(targetMount, targetEdit.boxes[TargetRegion.PERSON], targetEdit.boxes[TargetRegion.UPPER],
                    targetEdit.boxes[TargetRegion.LOWER], targetEdit.image, targetEdit.editId, { targetEdit.busy = it },
                    { targetEdit.error = it }, { targetEdit.editId = it }, { targetHistoryRequested.value = it }, { screen.value = it })
            }
        })
        Screen.ARCHIVE_PLAYER -> archivePort?.let { port ->
            archiveState?.value?.let { archivePlayerItem(it, archivePlayerRef.value) }?.let { (ref, title) ->
                ArchivePlayerScreen(ref, port, title, onBack = { back(screen, settingsStart, supportFrom) }, talkAudio = graph.talkAudio)
            }
        }
        // Opened by rootActions (preview, viewfinder), which opened the handle that leaving closes.
        Screen.VIEWFINDER -> graph.existingCaptureController()?.let { owner ->
            LocalViewfinderScreen(owner, onClose = {
                owner.viewfinder.value.handle?.let(owner::closeViewfinder)
                back(screen, settingsStart, supportFrom)
            }, rider, homeState.value.local)
        }
        Screen.REMOTE_VIEWFINDER -> {
            val preview = remotePreview; val replay = remoteReplay; val control = rider
            if (preview != null && replay != null && control != null) {
                val cameraId = preview.view.collectAsStateWithLifecycle().value.cameraId
                // The system back leaves as the user's own leave.
                BackHandler(onBack = VoluntaryLeaveAction(preview, graph, replay, mediaPlayer.playerCompare, mediaPlayer,
                    talkModel.groups.firstOrNull { it.selected }?.id.orEmpty(), screen, targetHistoryRequested, loginFrom,
                    playerArgs, playerFrom, mediaPlayer.compareGroupState, tab))
                RemoteViewfinderScreen(
                    preview, replay, control,
                    title = homeState.value.phones.firstOrNull { it.id == cameraId }?.name ?: cameraId.orEmpty(),
                    onBack = LeaveAction(preview, graph, replay, mediaPlayer.playerCompare, mediaPlayer,
                        talkModel.groups.firstOrNull { it.selected }?.id.orEmpty(), screen, targetHistoryRequested, loginFrom,
                        playerArgs, playerFrom, mediaPlayer.compareGroupState, tab),
                    controls = remoteControls,
                    recordingState = homeState,
                )
            }
        }
        // Opened by startWatch; the system back and the replay's own Close leave it as the remote viewfinder is left.
        Screen.REPLAY -> {
            val preview = remotePreview; val replay = watchReplay
            if (preview != null && replay != null) {
                val leaveReplay = VoluntaryLeaveAction(preview, graph, replay, mediaPlayer.playerCompare, mediaPlayer,
                    talkModel.groups.firstOrNull { it.selected }?.id.orEmpty(), screen, targetHistoryRequested, loginFrom,
                    playerArgs, playerFrom, mediaPlayer.compareGroupState, tab)
                BackHandler(onBack = leaveReplay)
                ReplayScreen(graph, replay, rider, { watchCameraId.value }, startWatch, onBack = leaveReplay)
            }
        }
        // The bin holds the album's hidden clips and the chat's deleted items.
        Screen.RECYCLE_BIN -> RecycleBinScreen(albumClips, talkVm?.actions?.chatBin()) { back(screen, settingsStart, supportFrom) }
        Screen.PICK_CLIP_FOR_TALK -> TalkClipPickScreen(albumClips, onBack = { back(screen, settingsStart, supportFrom) }, onPick = { run ->
            talkVm?.let { vm ->
                val expect = vm.selectionAtPress()
                scope.launch { if (!PoseRootShareRun(vm)(run, expect)) vm.notice(TalkNotice.TALK_FAILED) }
            }
            back(screen, settingsStart, supportFrom)
        })
        // The cue cards, opened from the Media tab's review; back returns home.
        Screen.CUES -> graph.albumParts?.cues?.let { CueCardsScreen(it) { screen.value = Screen.HOME } }
        // Screens whose composables join the build with their parts: PICK_RUN.
        else -> Unit
    }
    // The share links of the channel open in Talk (ShareLinks), and a shared target opened once its channel is
    // joined: a run in the clip player, a folder in review, a demo in the public library.
    val shareRows by albumClips.clips.collectAsStateWithLifecycle()
    ShareLinkEffect(graph, talkModel.groups.firstOrNull { it.selected }?.id, talkJoinState.value, shareRows,
        showReview = { screen.value = Screen.HOME; tab.value = HomeTab.MEDIA },
        showDemos = { screen.value = Screen.HOME; tab.value = HomeTab.MEDIA; MediaNav.inPublic = true },
        openRun = { key, camera ->
            openSharedRun(albumClips.clips.value, albumClips, key, camera) { read ->
                playerClip.value = ReplayRun(read.cameraId, RunKey(read.sessionId, read.runId))
                playerFrom.value = screen.value
                screen.value = Screen.CLIP_PLAYER
            }
        },
    )
    // A link shared into the app asks where to import it, into the channel open in Talk, and shows where it lands.
    LinkShareViews(graph, view.deviceId, talkModel.groups.firstOrNull { it.selected }?.id, waits = screen.value == Screen.LOGIN || talkVm == null,
        blocked = { exitBusy.value }) { demo -> screen.value = Screen.HOME; tab.value = HomeTab.MEDIA; MediaNav.inPublic = demo }
    // An app link to /media, /review or /demos (MainActivity offers it to MediaLinkRequests) opens the Media tab on its list.
    MediaLinkEffect(waits = screen.value == Screen.LOGIN, blocked = { exitBusy.value }) { screen.value = Screen.HOME; tab.value = HomeTab.MEDIA }
    // Composed on every screen: leaving Settings stops its backup jobs. Recording shows this phone's camera access.
    // Exit app and About > Quit run exitNow.
    RootSettingsHost(
        graph, backupEngine = graph.backupEngine(), viewState, scope, context, screen, tab, selfSheetRequest, settingsStart, supportFrom,
        exitBusy, homeState, accountState, permissions, notificationsEnabled,
        enableNotifications = { openNotificationSettings(context) },
        setBackgroundCamera = setBackgroundCamera,
        keepScreenOn = settings.keepScreenOn.collectAsStateWithLifecycle().value,
        uploadWifiOrCharging = settings.uploadWifiOrCharging.collectAsStateWithLifecycle().value,
        riderMaxDurationSeconds = settings.riderMaxDurationSeconds.collectAsStateWithLifecycle().value,
        riderCountdownSeconds = settings.riderCountdownSeconds.collectAsStateWithLifecycle().value,
        cameraAccess = cameraAccess.cameraAccess,
        recordKey = settings.recordKey.collectAsStateWithLifecycle().value,
        talkKey = settings.talkKey.collectAsStateWithLifecycle().value,
        shutterRemote = settings.shutterRemote.collectAsStateWithLifecycle().value,
        recordingVoiceState = recordingVoice,
        recordingTonesState = recordingTones,
        recordingVibrationState = recordingVibration,
        talkTones = settings.talkTones.collectAsStateWithLifecycle().value,
        speechLanguage = settings.speechLanguage.collectAsStateWithLifecycle().value,
        accountSpeechLanguage = settings.accountSpeechLanguage.collectAsStateWithLifecycle().value,
        voices = settings.voices.collectAsStateWithLifecycle().value,
        feedbackSink = feedbackSink,
        targetMount = targetMount,
        savedTargets = savedTargets,
        targetError = null,
        clipList = albumClips.clips.collectAsStateWithLifecycle().value,
        chatBinCount = settingsChatBinCount(screen.value == Screen.SETTINGS),
        reviewGrid = settings.reviewGrid.collectAsStateWithLifecycle().value,
        archivePort = archivePort,
        language = settings.language.collectAsStateWithLifecycle().value,
        appearance = settings.appTheme.collectAsStateWithLifecycle().value,
        talkVm = talkVm,
        talkModel = talkModel,
        resetPhone = { resetPhoneOutcome(graph) },
        logoutPhone = { logoutPhoneOutcome(graph) },
        openLogin = openLogin,
        editTarget = { screen.value = Screen.TARGET_LIST },
        exitNowFn = exitAction,
    )
    // The background camera's disclosure shows where its switch was turned: over Settings > This phone too.
    if (screen.value != Screen.HOME) BackgroundDisclosureHost(graph, permissions, disclosing)
    // The background camera turned on by default says so until dismissed.
    if (settings.armedDefaultNote.collectAsStateWithLifecycle().value) BackgroundDefaultNote(settings::dismissArmedDefaultNote)
    // Saved-comparison dialogs belong to the account they were opened for, and to the compare screen.
    LaunchedEffect(accountState) {
        clearSavedDialogsOnPrincipalChange(savedDialogPrincipal, graph, savedSaveRequest, projectRename, projectDelete, savedProjectNotice)
    }
    // Leaving the archive browser ends what it started (a read that finishes later finds another generation),
    // leaving Compare its saved-comparison state.
    LaunchedEffect(screen.value) {
        resetSavedStateOnNavigation(graph, mediaPlayer.comparisonGlue, screen, archiveNavGeneration, mediaPlayer.compareFollowNavState,
            mediaPlayer.savedComparisonTargetState, savedSaveWorkspace, savedSaveRequest, projectRename, projectDelete, savedDialogPrincipal)
    }
    // Filming here ends watching together and the archived voice (WatchEntry.onCaptureBusy).
    val watchRoom = graph.albumParts?.watch
    LaunchedEffect(watchRoom) { watchRoomCaptureWatcher(graph, watchRoom, presentPlayer) }
    // Compare in the watch room. Presenting, the group Compare keeps is the room's scene (withdrawn as it goes), its play,
    // pause, seek and speed go out as the room's sync ops (held a moment against their echo), and its load is reported;
    // following, a presenter's compare scene opens here side by side and the group keeps to it and to the room's sync.
    val compareGroup = mediaPlayer.compareGroup
    val compareSyncHold = remember { CompareSyncHold() }
    val compareSceneSkip = remember { arrayOfNulls<String>(1) }
    DisposableEffect(compareGroup?.controller, watchRoom) {
        compareGroup?.controller?.onGesture = { g -> watchRoom != null && CompareSync.send(watchRoom, compareSyncHold, g) }
        CompareGroupDisposer(compareGroup?.controller)
    }
    LaunchedEffect(compareGroup, roomView.value.presenting) {
        if (compareGroup == null) presentCompareScene(watchRoom, null, compareSceneSkip)
        else compareGroup.controller.view.map { it.phase }.distinctUntilChanged().collectLatest { presentCompareScene(watchRoom, compareGroup, compareSceneSkip) }
    }
    LaunchedEffect(compareGroup, roomView.value.phase, roomView.value.scene?.mode) { reportCompareLoad(watchRoom, compareGroup) }
    val followedCompare = roomView.value.takeIf { it.following }?.scene?.takeIf { it.mode == SceneMode.COMPARE }
    LaunchedEffect(followedCompare?.binding()) {
        val scene = followedCompare ?: return@LaunchedEffect
        val sources = scene.items.map { item -> (item.ref as? MediaRef.Run)?.let { CompareSource.Run(it, item.state.cameraId) } ?: return@LaunchedEffect }
        if (screen.value == Screen.CLIP_PLAYER) mediaPlayer.playerCompare.backToPlayer = true
        compareSources.value = sources
        screen.value = Screen.COMPARE
    }
    val compareFollower = remember(compareGroup) { compareGroup?.let { g -> CompareFollowerInput(g.controller) { CompareGroupBinding.of(g.panes) } } }
    LaunchedEffect(compareFollower, roomView.value.scene, roomView.value.sync.sync) {
        followCompareScene(watchRoom, compareFollower, roomView.value.followNonce, mediaPlayer, false, false, compareSyncHold)
    }
    // Watching together lasts while the account and the Talk channel do (the room's lifetime): once either moves, this
    // phone's part of a room it presents or follows is abandoned.
    watchRoom?.lifetime?.invoke()?.let { placed ->
        val lifetimeSeen = remember(watchRoom) { mutableStateOf(placed) }
        LaunchedEffect(placed) { checkLifetimeLost(placed, watchRoom, lifetimeSeen) }
    }
    // A saved comparison's rename and delete open from the Media tab's review, the save dialog from Compare's Save and
    // Send to Chat; the archive and log-in-as dialogs from screens not in the build yet;
    // a device picked to watch on starts watching it (startWatch).
    RootDialogs(
        graph, scope, presentPlayer, callExpanded = false, chatState, talkModelState,
        savedSaveRequestState = savedSaveRequest,
        savedSaveWorkspaceState = savedSaveWorkspace,
        savedProjectNoticeState = savedProjectNotice,
        projectTitleDraftState = projectTitleDraft,
        projectRenameState = projectRename,
        projectDeleteState = projectDelete,
        savedDialogPrincipalState = savedDialogPrincipal,
        savedComparisonTargetState = mediaPlayer.savedComparisonTargetState,
        runShareNoticeState = runShareNotice,
        archiveAngleRefsState = archiveAngleRefs,
        archiveAttachmentState = archiveAttachment,
        exitStopAsk, exitBusy, exitMessage,
        targetTestReportState = targetTestReport,
        watchOptions,
        logInAsState = remember { mutableStateOf(null) },
        logInAsRefusalState = remember { mutableStateOf(null) },
        deviceName = { id -> homeState.value.phones.firstOrNull { it.id == id }?.name ?: id },
        logoutPhone = { logoutPhoneOutcome(graph) },
        currentPrincipalFn = { currentPrincipal(graph) },
        compareProjectLabelFn = ::defaultCompareLabel,
        openArchiveRefFn = { ref -> openArchiveRef(archiveNotice, archivePlayerRef, playerFrom, screen, ref) },
        archiveAngleLabelFn = { ref, _ -> ref.angleEntryId ?: ref.entryId },
        startWatchFn = startWatch,
        openLoginFn = openLogin,
        exitNowFn = exitAction,
    )
}

/** Back from a page opened out of Settings returns to Settings, Support to where it was opened from; any other screen to Home. */
private fun back(screen: MutableState<Screen>, settingsStart: MutableState<SettingsPage>, supportFrom: MutableState<Screen>) {
    screen.value = if (screen.value == Screen.SUPPORT) supportFrom.value else backFrom(screen.value, Screen.HOME)
    if (screen.value == Screen.HOME) settingsStart.value = SettingsPage.ROOT
}

/** Where leaving [screen] lands: the page it was opened from; the player goes back to [playerFrom]. */
internal fun backFrom(screen: Screen, playerFrom: Screen): Screen = when (screen) {
    Screen.LICENSES, Screen.DEVELOPER, Screen.ARCHIVE_BROWSER, Screen.RECYCLE_BIN -> Screen.SETTINGS
    Screen.RANGE_TEST -> Screen.DEVELOPER
    Screen.ARCHIVE_PLAYER, Screen.COMPARE -> Screen.ARCHIVE_BROWSER
    Screen.TARGET_SETUP -> Screen.TARGET_LIST
    Screen.TARGET_LIST -> Screen.SETTINGS
    Screen.CLIP_PLAYER -> playerFrom
    else -> Screen.HOME
}

/**
 * Leaves the screen shown for the one it was opened from: the remote viewfinder closes its preview
 * lease, replay hides its take, the player drops its run and comparison, the target pages their
 * history request, login goes back where it was opened from.
 */
internal fun leave(
    remotePreview: RiderPreview, graph: AppGraph, replay: RiderReplay, playerCompare: PlayerCompareDoor,
    mediaPlayer: PlayerWorkspaceState, selectedChannel: String, screen: MutableState<Screen>,
    targetHistoryRequested: MutableState<Boolean>, loginFrom: MutableState<Screen?>, playerArgs: MutableState<ArrayList<String>?>,
    playerFrom: MutableState<Screen>, compareGroup: MutableState<CompareGroupView?>, tab: MutableState<HomeTab>,
) {
    val from = screen.value
    when (from) {
        Screen.REMOTE_VIEWFINDER -> remotePreview.close()
        Screen.REPLAY -> replay.closeReplay()
        Screen.CLIP_PLAYER -> { playerArgs.value = null; compareGroup.value = null; playerCompare.locked = null }
        Screen.TARGET_SETUP, Screen.TARGET_LIST -> targetHistoryRequested.value = false
        else -> Unit
    }
    screen.value = if (from == Screen.LOGIN) loginFrom.value ?: Screen.HOME else backFrom(from, playerFrom.value)
    if (from == Screen.LOGIN) loginFrom.value = null
}

/** The user's own leave (back, close): its callers hand it what they hand [leave], and it takes the same steps. */
internal fun voluntaryLeave(
    remotePreview: RiderPreview, graph: AppGraph, replay: RiderReplay, playerCompare: PlayerCompareDoor,
    mediaPlayer: PlayerWorkspaceState, selectedChannel: String, screen: MutableState<Screen>,
    targetHistoryRequested: MutableState<Boolean>, loginFrom: MutableState<Screen?>, playerArgs: MutableState<ArrayList<String>?>,
    playerFrom: MutableState<Screen>, compareGroup: MutableState<CompareGroupView?>, tab: MutableState<HomeTab>,
) = leave(remotePreview, graph, replay, playerCompare, mediaPlayer, selectedChannel, screen, targetHistoryRequested, loginFrom,
    playerArgs, playerFrom, compareGroup, tab)

/**
 * Opens the save dialog (RootDialogs) for [request] of [workspace]'s compare screen, under the account it is opened for,
 * titled as the comparison it edits or as its sources; with [thenSend] its Send also sends the saved comparison to Chat.
 */
private fun openSaveDialog(
    graph: AppGraph, workspace: PlayerWorkspaceState, savedSaveWorkspace: MutableState<PlayerWorkspaceState>,
    savedDialogPrincipal: MutableState<Pair<String, Long>?>, projectTitleDraft: MutableState<String>,
    savedSaveRequest: MutableState<Triple<List<CompareSource>, List<Long>, Int>?>,
    request: Triple<List<CompareSource>, List<Long>, Int>, thenSend: Boolean,
) {
    savedSaveWorkspace.value = workspace
    savedDialogPrincipal.value = currentPrincipal(graph)
    projectTitleDraft.value = workspace.savedComparisonTarget?.title ?: request.first.joinToString(" · ", transform = ::defaultCompareLabel)
    workspace.comparisonGlue.sendAfterSave = thenSend
    savedSaveRequest.value = request
}

/** The account (and its epoch) the saved comparisons belong to now; null while there is none. */
internal fun currentPrincipal(graph: AppGraph): Pair<String, Long>? = graph.savedComparisonIdentity()?.let { it.accountId to it.epoch }

/** What the app asks for at its first start: the camera, sound, notices and nearby phones. */
private fun rootPermissions(): List<PermissionSpec> = listOfNotNull(
    PermissionSpec(Manifest.permission.CAMERA, t("Film with this phone", "用本机拍摄"), required = true),
    PermissionSpec(Manifest.permission.RECORD_AUDIO, t("Record sound with your videos", "录像时录制声音"), required = false),
    PermissionSpec(Manifest.permission.POST_NOTIFICATIONS, t("Show that the camera is recording", "显示相机正在录制"), required = false)
        .takeIf { Build.VERSION.SDK_INT >= 33 },
) + NearbyPermission.specs()

/**
 * Quits through [AppGraph.exit]. A running capture is stopped only once confirmed ([exitStopAsk] asks,
 * and its Exit comes back with [force]); a refused exit leaves a notice; an admitted one drops the drafts
 * and stays busy while the task finishes.
 */
internal suspend fun exitNow(
    graph: AppGraph, exitBusy: MutableState<Boolean>, exitMessage: MutableState<String?>, presentPlayer: PlayerWorkspaceState,
    talkDraftDirty: MutableState<Boolean>, playerDraftDirty: MutableState<Boolean>, compareDirty: MutableState<Boolean>,
    comparePending: MutableState<List<CompareSource>?>, compareSources: MutableState<List<CompareSource>>,
    targetContext: Context, exitStopAsk: MutableState<Boolean>, force: Boolean,
) {
    if (exitBusy.value) return
    exitBusy.value = true
    var result: ExitResult? = null
    try { result = graph.exit(stopConfirmed = force) } finally { exitBusy.value = result == ExitResult.Admitted }
    when (result) {
        ExitResult.Admitted -> {
            talkDraftDirty.value = false; playerDraftDirty.value = false; compareDirty.value = false
            comparePending.value = null; compareSources.value = emptyList()
            presentPlayer.playerDraftDirty = false; presentPlayer.compareDirty = false
        }
        ExitResult.ConfirmStop -> exitStopAsk.value = true
        ExitResult.StillStopping -> exitMessage.value = t("The capture is still stopping — try again in a moment.", "采集仍在停止 — 请稍后再试。")
        ExitResult.TryAgain, ExitResult.Failed -> exitMessage.value = t("Could not exit — try again.", "无法退出 — 请重试。")
        ExitResult.InFlight, null -> Unit
    }
}

/** Runs the root's exit action; [force] confirms stopping a running capture. */
internal suspend fun exitNow(exitNowFn: suspend (Boolean) -> Unit, force: Boolean = false) = exitNowFn(force)

/** How long Compare's Download waits for the album's copy before resolving the pane again. */
private const val COMPARE_COPY_WAIT_MS = 60_000L
