/*
 * Builds the people-related overlays that sit over the root screens: the background-camera
 * disclosure, the phone identity editor, device removal with its follow-up notice, the People-tab
 * overlays (scanner, join screen, presence), the groups, invite, pairing, camera-access and
 * join-channel sheets. The caller owns every piece of state as a MutableState, and a sheet closes
 * by writing null or false into its own state. Most overlays show only while the Home screen's
 * People tab is current. joinDoor is the shared route that switches screen, tab and overlay
 * together. Where the talk view model or its actions are not ready, a waiting screen with a Back
 * button stands in.
 */
package video.pose.app.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import video.pose.app.AppGraph
import video.pose.app.album.AlbumAliases
import video.pose.app.chat.ChannelInvite
import video.pose.app.chat.ChannelLinkRequests
import video.pose.app.chat.ChannelLinkState
import video.pose.app.chat.ChatGraph
import video.pose.app.chat.InviteRequestState
import video.pose.app.chat.RetainedJoin
import video.pose.app.ui.home.HomeTab
import video.pose.app.ui.home.PhoneIdentitySheet
import video.pose.app.ui.home.PhoneRow
import video.pose.app.ui.home.RemoveDeviceDialog
import video.pose.app.ui.people.CameraAccessSheet
import video.pose.app.ui.people.InviteSheet
import video.pose.app.ui.people.PeopleActions
import video.pose.app.ui.people.PairingSheet
import video.pose.app.ui.people.PeopleScanner
import video.pose.app.ui.people.PersonRow
import video.pose.app.ui.people.identityEditorRow
import video.pose.app.ui.talk.TalkDirectory
import video.pose.app.ui.talk.TalkGroupsSheet
import video.pose.app.ui.talk.TalkJoinChannelSheet
import video.pose.app.ui.talk.TalkJoinScreen
import video.pose.app.ui.talk.TalkJoinState
import video.pose.app.ui.talk.TalkMembersSheet
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.TalkVisibility
import video.pose.app.ui.theme.Pose

/**
 * Each MutableState both opens and closes the overlay it names. For example, a non-null
 * editingPhoneState opens the identity editor, and writing null closes it; the plain values are
 * the snapshot read for this composition.
 */
@Composable
internal fun RootPeopleOverlays(
    graph: AppGraph,
    permissions: PermissionState,
    screenState: MutableState<Screen>,
    tabState: MutableState<HomeTab>,
    disclosingState: MutableState<Boolean>,
    editingPhoneState: MutableState<String?>,
    removingPhoneState: MutableState<String?>,
    forgetNoticeState: MutableState<String?>,
    peopleOverlayState: MutableState<PeopleOverlay?>,
    groupsOpenState: MutableState<Boolean>,
    rowInviteForState: MutableState<String?>,
    joinChannelOpenState: MutableState<Boolean>,
    phones: List<PhoneRow>,
    people: List<PersonRow>,
    loggedIn: Boolean,
    albumAliases: AlbumAliases?,
    deviceName: (String) -> String,
    talkVm: ChatGraph.TalkViewModel?,
    talkModel: TalkModel,
    talkJoinState: TalkJoinState,
    talkPendingJoin: RetainedJoin?,
    talkVisibility: TalkVisibility?,
    talkDirectory: TalkDirectory,
    talkChannelInvite: ChannelInvite?,
    talkRowInvite: ChannelInvite?,
    talkInviteRequest: InviteRequestState,
    talkChannelLink: ChannelLinkState?,
    peopleActions: PeopleActions,
    runUnresolved: Boolean,
    openLogin: (Screen) -> Unit,
    talkFrame: FrameAdmission? = null,
    addSheetRequestState: MutableState<Boolean>,
    foregroundToken: Any,
    selfSheetRequestState: MutableState<Boolean>,
    cameraAccess: RootCameraAccess,
) {
    // The disclosure is composed before every other overlay and has no screen or tab check, so it
    // appears wherever this composable runs.
    BackgroundDisclosureHost(graph, permissions, disclosingState)

    // The delegated read makes this composable recompose whenever another device id is chosen for
    // editing, or when the id is cleared.
    val editingRaw by editingPhoneState
    editingRaw?.let { id ->
        // Nothing shows while the phone cannot be found.
        identityEditorRow(id, phones, people)?.let { (phone, name) ->
            PhoneIdentitySheet(
                phone = phone,
                displayName = name,
                loggedIn = loggedIn,
                // A newly typed name renames the device in the selected group;
                // the rest of the identity is kept as an alias without the name.
                onCommit = { identity ->
                    editingPhoneState.value = null
                    val typed = identity.name.trim()
                    val train = talkModel.groups.firstOrNull { it.selected }?.id
                    if (typed.isNotEmpty() && typed != name && typed != phone.name && train != null) {
                        // The rename needs all four checks to pass: the trimmed text is not empty,
                        // it differs from both the shown name and the phone's own name, and a
                        // group is selected. Example: with name "Kitchen", typing " Kitchen "
                        // trims to "Kitchen" and no rename happens. The alias is still saved
                        // below, and it is skipped only when albumAliases is null.
                        peopleActions.renameDevice(train, id, typed)
                    }
                    albumAliases?.setPhone(id, identity.copy(name = ""))
                },
                onDismiss = { editingPhoneState.value = null },
                onUseAsName = {
                    talkModel.groups.firstOrNull { it.selected }?.id?.let { g -> peopleActions.renameDevice(g, id, null) }
                },
            )
        }
    }

    // Confirms removing a phone; after removal a notice names it.
    removingPhoneState.value?.let { id ->
        val name = deviceName(id)
        // The notice uses the name read when this dialog was composed. The removal dialog stays
        // open until onDone clears it.
        RemoveDeviceDialog(
            name = name,
            onRemove = { graph.account.removeDevice(id) },
            onDone = {
                removingPhoneState.value = null
                forgetNoticeState.value = t("{name} was removed.", "{name} 已移出。", "name" to name)
            },
            onDismiss = { removingPhoneState.value = null },
        )
    }

    // Notice shown after a removal.
    forgetNoticeState.value?.let { message ->
        AlertDialog(
            onDismissRequest = { forgetNoticeState.value = null },
            confirmButton = {
                TextButton(
                    onClick = { forgetNoticeState.value = null },
                    modifier = Modifier.heightIn(min = 56.dp),
                ) { Text(t("OK", "好"), color = Pose.primary, fontWeight = FontWeight.SemiBold) }
            },
            text = { Text(message, color = Pose.textPrimary) },
            containerColor = Pose.surface,
        )
    }

    // A channel link opened from outside the app (MainActivity stages it) opens the join screen on it.
    val linkOffer by ChannelLinkRequests.offerSeq.collectAsStateWithLifecycle()
    // The effect is keyed on the offer sequence, so each new offer restarts it. It reads whatever
    // input is pending at that moment rather than a value carried by the sequence.
    LaunchedEffect(linkOffer) {
        ChannelLinkRequests.pending.value?.let { input ->
            joinDoor(joinChannelOpenState, screenState, tabState, peopleOverlayState, PeopleOverlay.Join(input))
            // The input is consumed only after joinDoor has set the Join overlay, so the staged
            // link is released once the join screen has been requested.
            ChannelLinkRequests.consume(input)
        }
    }

    // People overlays only show on the home screen's people tab.
    CompositionLocalProvider(LocalFrameAdmission provides talkFrame) {
        // Leaving the People tab hides the overlay without clearing peopleOverlayState. Coming
        // back to Home's People tab shows the same overlay again.
        val overlay = peopleOverlayState.value.takeIf { screenState.value == Screen.HOME && tabState.value == HomeTab.PEOPLE }
        // Back is intercepted only while an overlay is visible. Otherwise it is disabled and the
        // press goes to other handlers.
        BackHandler(enabled = overlay != null) { peopleOverlayState.value = null }
        // The Join branch needs both the view model and its actions. key(overlay.input) rebuilds
        // TalkJoinScreen whenever the input changes, so `initial` seeds a fresh screen instead of
        // being ignored by a remembered one. If either is missing, the waiting screen shows and
        // Back clears the overlay.
        when (overlay) {
            null -> Unit
            PeopleOverlay.Scan -> {
                // The shared permission request is passed to the scanner as its way to ask for
                // camera access. A scanned code swaps this overlay for Join with that input.
                val camera = permissions.request
                PeopleScanner(
                    graph = graph,
                    requestPermission = camera,
                    onJoin = { peopleOverlayState.value = PeopleOverlay.Join(it) },
                    onClose = { peopleOverlayState.value = null },
                )
            }
            is PeopleOverlay.Join -> talkVm?.let { vm -> vm.actions?.let { actions -> vm to actions } }?.let { (it, actions) -> key(overlay.input) { TalkJoinScreen(
                state = talkJoinState,
                actions = actions,
                initial = overlay.input,
                retained = talkPendingJoin,
                onJoin = { input, r -> it.join(input, r) },
                onBack = { peopleOverlayState.value = null },
            ) } } ?: PeopleOverlayWaiting { peopleOverlayState.value = null }
            // Mentioning a device asks the actions to mention it, switches to the Talk tab and
            // then closes the overlay. Manage and Dismiss only close it.
            PeopleOverlay.Presence -> talkVm?.actions?.let { actions -> TalkMembersSheet(
                model = talkModel,
                actions = actions,
                onManage = { peopleOverlayState.value = null },
                onDismiss = { peopleOverlayState.value = null },
                onMention = { device ->
                    actions.requestMention(device)
                    tabState.value = HomeTab.TALK
                    peopleOverlayState.value = null
                },
            ) } ?: PeopleOverlayWaiting { peopleOverlayState.value = null }
        }

        val groupsOpen by groupsOpenState
        // The groups sheet is not gated on screen or tab. It stays open until one of its callbacks
        // writes false.
        if (groupsOpen) {
            // Without a view model, the waiting screen replaces the sheet, and its Back closes the
            // groups flag.
            talkVm?.let {
                TalkGroupsSheet(
                    model = talkModel,
                    actions = it.actions,
                    // Browsing channels swaps this sheet for the join sheet.
                    onBrowse = {
                        groupsOpenState.value = false
                        joinChannelOpenState.value = true
                    },
                    onDismiss = { groupsOpenState.value = false },
                    // Only offered when signed out.
                    onSignIn = if (loggedIn) null else {
                        { groupsOpenState.value = false; openLogin(Screen.HOME) }
                    },
                    runActive = runUnresolved,
                    visibility = talkVisibility,
                    onInvite = { g -> rowInviteForState.value = g.id },
                )
            } ?: PeopleOverlayWaiting { groupsOpenState.value = false }
        }

        // A group's own invitation, opened from the groups sheet.
        val rowInvite by rowInviteForState
        // The stored group id picks the sheet. Channel and row invites are merged so that
        // RowInviteSheet can pick the one matching this group.
        rowInvite?.let { group ->
            RowInviteSheet(
                group = group,
                talk = talkModel,
                ready = talkVm != null,
                invites = listOfNotNull(talkChannelInvite, talkRowInvite),
                inviteRequest = talkInviteRequest,
                channelLink = talkChannelLink,
                actions = peopleActions,
                onDismiss = { rowInviteForState.value = null },
            )
        }

        // Home's Connect asks for the pairing sheet on the People tab; leaving the tab drops the ask (dropAddSheetRequestOffPeopleTab).
        val pairing by graph.pairing.collectAsStateWithLifecycle()
        // Copying into a local val allows a smart cast to non-null. The delegated `pairing`
        // property cannot be smart-cast, so without the copy `surface` could not be passed as
        // non-null.
        val surface = pairing
        // The request flag is only read here and not cleared when a condition fails. The sheet
        // simply stays hidden until the request, the Home People tab and a pairing surface are all
        // present.
        if (addSheetRequestState.value && screenState.value == Screen.HOME && tabState.value == HomeTab.PEOPLE && surface != null) {
            // Camera permission is read from the context each time this composes. cameraInUse
            // counts as false when no capture controller exists yet.
            PairingSheet(
                surface, foregroundToken, graph.appScope,
                cameraPermissionGranted = LocalContext.current.isGranted(Manifest.permission.CAMERA),
                cameraInUse = graph.existingCaptureController()?.cameraInUse == true,
                onRequestPermission = permissions.request,
                onDismiss = { addSheetRequestState.value = false },
            )
        }

        // Settings' "Who can use this phone as a camera" asks for this phone's sheet on the People tab (dropSelfSheetRequestOffPeopleTab
        // drops the ask elsewhere).
        if (selfSheetRequestState.value && screenState.value == Screen.HOME && tabState.value == HomeTab.PEOPLE) {
            // The trailing lambda is the sheet's dismiss and only clears the request flag.
            CameraAccessSheet(cameraAccess) { selfSheetRequestState.value = false }
        }

        // This sheet has no screen or tab check. It is the one sheet that shows nothing, rather
        // than the waiting screen, when actions are missing, and its flag stays true meanwhile.
        if (joinChannelOpenState.value) {
            // Enter code, continue and scan all go through joinDoor. That clears this sheet's flag
            // first, so the sheet closes as the People overlay opens.
            talkVm?.actions?.let { actions ->
                TalkJoinChannelSheet(
                    directory = talkDirectory,
                    join = talkJoinState,
                    signedIn = loggedIn,
                    actions = actions,
                    // Opens the join screen without a prefilled input.
                    onEnterCode = {
                        joinDoor(joinChannelOpenState, screenState, tabState, peopleOverlayState, PeopleOverlay.Join(null))
                    },
                    onDismiss = { joinChannelOpenState.value = false },
                    retained = talkPendingJoin,
                    onContinue = { retained ->
                        joinDoor(
                            joinChannelOpenState,
                            screenState,
                            tabState,
                            peopleOverlayState,
                            PeopleOverlay.Join(retained.input),
                        )
                    },
                    onScan = {
                        joinDoor(joinChannelOpenState, screenState, tabState, peopleOverlayState, PeopleOverlay.Scan)
                    },
                )
            }
        }
    }
}

/**
 * The background camera's disclosure, asked for by the switch on Home's Record tab or on Settings > This phone;
 * PoseRoot shows it over the screens other than Home.
 */
@Composable
internal fun BackgroundDisclosureHost(graph: AppGraph, permissions: PermissionState, disclosingState: MutableState<Boolean>) {
    // Reading through the delegate recomposes the host when the disclosure is requested or closed.
    val disclosing by disclosingState
    if (disclosing) {
        // On accept, the flag is cleared and the acceptance is saved. The permission request runs
        // only if some permission is missing. setBackgroundCamera(true) is then called on every
        // accept, whether or not a request was made. Dismiss only clears the flag.
        BackgroundCameraDisclosure(
            onAccept = {
                disclosingState.value = false
                graph.appSettings.saveDisclosed()
                if (permissions.missing.isNotEmpty()) permissions.request()
                // Accepting the disclosure turns the background camera on.
                graph.setBackgroundCamera(true)
            },
            onDismiss = { disclosingState.value = false },
        )
    }
}

/** Closes the join sheet and shows the overlay on the home screen's people tab. */
private fun joinDoor(
    joinChannelOpen: MutableState<Boolean>,
    screen: MutableState<Screen>,
    tab: MutableState<HomeTab>,
    peopleOverlay: MutableState<PeopleOverlay?>,
    overlay: PeopleOverlay,
) {
    // Closing the join sheet first keeps it from staying open over the overlay that replaces it.
    joinChannelOpen.value = false
    // Forcing Home and the People tab satisfies the check where the overlay is read, so the new
    // overlay is visible at once from any screen.
    screen.value = Screen.HOME
    tab.value = HomeTab.PEOPLE
    // Set last, after screen and tab, so that all four writes take effect together.
    peopleOverlay.value = overlay
}

/**
 * A full-screen placeholder with a Back bar, used while the talk view model or its actions are
 * missing. onBack is the caller's way to close whatever asked for it.
 */
@Composable
private fun PeopleOverlayWaiting(onBack: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Pose.background,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        ) {
            // The bar row is at least 64dp tall and holds only the Back icon, vertically centred.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BarIcon(
                    icon = Icons.AutoMirrored.Rounded.ArrowBack,
                    label = t("Back", "返回"),
                    onClick = onBack,
                    tint = Pose.textPrimary,
                )
            }
            // The box takes the space left below the bar, so the message sits in the middle of
            // that area.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(t("Connecting…", "正在连接…"), color = Pose.textSecondary)
            }
        }
    }
}

/** The invitation sheet for one group. When the talk model isn't ready or the
 *  group is no longer listed, the sheet dismisses itself instead. */
@Composable
private fun RowInviteSheet(
    group: String,
    talk: TalkModel,
    ready: Boolean,
    invites: List<ChannelInvite>,
    inviteRequest: InviteRequestState,
    channelLink: ChannelLinkState?,
    actions: PeopleActions,
    onDismiss: () -> Unit,
) {
    // The sheet shows only while the talk view model exists and the group is still listed in the
    // talk model. The invite shown is the first one whose group matches, or none.
    if (ready && talk.groups.any { it.id == group }) {
        InviteSheet(
            model = talk,
            group = group,
            invite = invites.firstOrNull { i -> i.group == group },
            request = inviteRequest,
            channelLink = channelLink,
            actions = actions,
            onDismiss = onDismiss,
        )
    } else {
        // Dismissing inside a LaunchedEffect keeps the state write out of composition. Because it
        // is keyed on the group id, it runs once for each id rather than on every recomposition.
        LaunchedEffect(group) { onDismiss() }
    }
}
