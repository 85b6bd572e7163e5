/*
 * Builds the two callback bundles that the home and people screens call when the user acts,
 * returning them as one pair. Most callbacks either write one of the passed-in mutable states to
 * switch screen, tab, sheet or overlay, or forward to the graph, the rider, the record-mode host
 * or the talk view model. State parameters are read through value inside each lambda, so they see
 * the value at call time, while plain parameters such as people and loggedIn are captured as they
 * were when this composition ran. People preview goes through the home preview callback, so the
 * home bundle is built first.
 */
package video.pose.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import video.pose.app.AppGraph
import video.pose.app.chat.ChatGraph
import video.pose.app.pairing.ProductionPairingSurface
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderPreview
import video.pose.app.ui.home.Attention
import video.pose.app.ui.home.HomeActions
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.home.LocalLinkWarning
import video.pose.app.ui.home.RecordMode
import video.pose.app.ui.people.CameraAccessEdit
import video.pose.app.ui.people.PeopleActions
import video.pose.app.ui.people.PersonRow
import video.pose.app.ui.settings.SettingsPage
import video.pose.core.media.IndexedPlaybackSelection

/** Builds the home and people screen callbacks. */
@Composable
@Suppress("LongParameterList", "LongMethod")
internal fun rootActions(
    graph: AppGraph,
    scope: CoroutineScope,
    notificationContext: Context,
    entryState: State<AppGraph.EntryView>,
    pairingState: State<ProductionPairingSurface?>,
    homeState: State<HomeState>,
    screenState: MutableState<Screen>,
    tabState: MutableState<HomeTab>,
    editingPhoneState: MutableState<String?>,
    removingPhoneState: MutableState<String?>,
    choosingState: State<Boolean>,
    addSheetRequestState: MutableState<Boolean>,
    watchOptionsState: MutableState<List<IndexedPlaybackSelection>?>,
    groupsOpenState: MutableState<Boolean>,
    peopleOverlayState: MutableState<PeopleOverlay?>,
    joinChannelOpenState: MutableState<Boolean>,
    rider: RiderControl?,
    recordModes: RecordModeHost,
    remotePreview: RiderPreview?,
    permissions: PermissionState,
    chooseAll: (Set<String>) -> Unit,
    setBackgroundCamera: (Boolean) -> Unit,
    people: List<PersonRow>,
    loggedIn: Boolean,
    talkVm: ChatGraph.TalkViewModel?,
    editAccess: (CameraAccessEdit) -> Unit,
    openSettings: (SettingsPage) -> Unit,
    openLogin: (Screen) -> Unit,
    startWatch: (IndexedPlaybackSelection) -> Unit
): Pair<HomeActions, PeopleActions> {
    // Every home callback is named, so the order of arguments here does not matter; a null rider,
    // capture controller or remote preview turns the matching callback into a no-op.
    val actions = HomeActions(
        choose = { id ->
            if (!choosingState.value) rider?.let { activeRider ->
                val preview = activeRider.view.value
                // The selection flag is read before the toggle on the next line, so auto-select
                // sees the old state: a camera that was selected reports true, then gets
                // deselected.
                recordModes.autoSelect.tapped(id, id in preview.selectedCameraIds)
                activeRider.toggleChoice(id)
            }
        },
        record = { recordModes.recordCamera(rider) },
        end = { recordModes.end(rider) },
        stopThisCamera = { graph.existingCaptureController()?.safetyStop() },
        stopWaiting = { rider?.close() },
        connect = {
            if (homeState.value.local == null) addSheetRequestState.value = true
            tabState.value = HomeTab.PEOPLE
        },
        settings = { openSettings(SettingsPage.ROOT) },
        replay = {
            scope.launch {
                // A null rider gives an empty list, not null.
                val options = rider?.replaySelections().orEmpty()
                // With exactly one option, playback starts at once; with zero or two or more, the
                // list is stored in watchOptionsState instead.
                if (options.size == 1) startWatch(options.single()) else watchOptionsState.value = options
            }
        },
        attention = { attention ->
            when (attention) {
                // Each attention kind maps to a single action; only uploads, connection and
                // pairing do anything.
                Attention.UPLOADS -> graph.recheckUploads()
                Attention.CONNECTION -> graph.syncNow()
                Attention.PAIRING -> graph.pairingAction { opportunity() }
                // Sign-in, restart, storage and setup prompts are ignored by this callback.
                Attention.SIGN_IN, Attention.RESTART -> Unit
                Attention.STORAGE -> Unit
                Attention.SETUP -> Unit
            }
        },
        requestPermissions = permissions.request,
        backgroundCamera = setBackgroundCamera,
        retryBackgroundCamera = { graph.setBackgroundCamera(true) },
        retryCameraSafety = graph::retryCameraSafety,
        chooseAll = chooseAll,
        phoneSettings = { openSettings(SettingsPage.PHONE) },
        preview = { id ->
            if (id == entryState.value.deviceId) {
                // For this device's own id, record-mode selection wins; when it returns true the
                // record tab is shown, otherwise the local viewfinder opens only if a capture
                // controller already exists.
                if (recordModes.select(RecordMode.LOCAL, rider, id)) tabState.value = HomeTab.RECORD
                else graph.existingCaptureController()?.let { controller ->
                    controller.openViewfinder()
                    // The viewfinder is opened before the screen changes, so the new screen finds
                    // it ready.
                    screenState.value = Screen.VIEWFINDER
                }
            } else remotePreview?.let { preview ->
                preview.open(id)
                // Any id other than this device's opens the remote preview for that id.
                screenState.value = Screen.REMOTE_VIEWFINDER
            }
        },
        editPhone = { id ->
            if (id == entryState.value.deviceId ||
                pairingState.value?.peers?.value?.get(id)?.locallyTrusted == true
            ) editingPhoneState.value = id
        },
        removeDevice = { id -> removingPhoneState.value = id },
        viewfinder = {
            graph.existingCaptureController()?.let { controller ->
                controller.openViewfinder()
                // Same open-then-switch order as the local branch of preview, without a
                // record-mode check.
                screenState.value = Screen.VIEWFINDER
            }
        },
        remoteViewfinder = {
            remotePreview?.let { preview ->
                preview.open()
                // Opened without an id, unlike the preview callback.
                screenState.value = Screen.REMOTE_VIEWFINDER
            }
        },
        localLink = { warning ->
            when (warning) {
                LocalLinkWarning.PERMISSION_MISSING -> permissions.request()
                // Only a missing permission or Bluetooth being off is handled here.
                LocalLinkWarning.BLUETOOTH_OFF -> openBluetoothSettings(notificationContext)
            }
        },
        freeUpSpace = graph::freeUpSpaceForRecording,
    )
    // These callbacks are passed by position, so their order must match the PeopleActions
    // constructor. Preview is blocked while choosing is active, and the add, remove and leave
    // checks look at the people list captured at composition.
    val peopleActions = PeopleActions(
        { editingPhoneState.value = it },
        { if (!choosingState.value) actions.preview(it) },
        { group, id -> if (people.any { it.id == id && it.canAddToTalk }) talkVm?.actions?.addPairedPhone(group, id) },
        { group, id -> if (people.any { it.id == id && it.canRemoveFromTalk }) talkVm?.actions?.removeMember(group, id) },
        { group, id, aliasInput -> talkVm?.actions?.renameDevice(group, id, aliasInput) },
        // Leave only when the roster says this user may leave the group.
        { group ->
            if (people.any { it.self && it.canLeaveGroup }) talkVm?.actions?.leaveSelectedGroup(group)
        },
        { removingPhoneState.value = it },
        { if (loggedIn) openSettings(SettingsPage.ACCOUNT) else openLogin(Screen.HOME) },
        { talkVm?.actions?.copyInviteCode() },
        { group -> talkVm?.actions?.regenerateInvite(group) },
        { group -> talkVm?.actions?.requestInvite(group) },
        { group -> talkVm?.actions?.requestChannelLink(group) },
        { groupsOpenState.value = true },
        { peopleOverlayState.value = PeopleOverlay.Presence },
        { joinChannelOpenState.value = true },
        { editAccess(it) },
        { openSettings(SettingsPage.ROOT) },
        { talkVm?.actions?.acknowledgeNotice() },
        { talkVm?.actions?.refreshRoster() }
    )
    // The home bundle comes first and the people bundle second.
    return actions to peopleActions
}
