/*
 * Shows a live call's chrome over the caller's content, together with the sheets that go with it.
 * CallsHost collects controller.session, and while a session exists it builds the chat, in-call
 * actions and watchSlots output and draws CallPresence above the content. Local states pick which
 * of the takeover, invite and permission sheets show, and each sheet's buttons clear that state
 * first. watchSlots turns the watch host's page, the call host's media state and the session
 * snapshot into InCallSlots: which stage chrome to draw, the present and camera discs, an optional
 * video chip and layout flags.
 */
package video.pose.app.ui.calls

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import video.pose.app.calls.CallEvent
import video.pose.app.calls.CallNetworkWatch
import video.pose.app.calls.CallsParts
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import video.pose.app.calls.CallController
import video.pose.app.calls.CallHost
import video.pose.app.calls.CallIntents
import video.pose.app.calls.CallProcessSnapshot
import video.pose.app.calls.CallReply
import video.pose.app.calls.CallRoster
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallTimeline
import video.pose.app.calls.CallsSideUi
import video.pose.app.calls.CameraState
import video.pose.app.calls.PendingCallEntry
import video.pose.app.calls.ToastKey
import video.pose.app.calls.VideoActions
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose
import video.pose.app.ui.theme.PoseModalSheet

/**
 * Hosts the live call over whatever content the caller renders under this box, together with
 * the takeover, invite and permission sheets that belong to it.
 */
@Composable
fun CallsHost(
    controller: CallController,
    pane: CallTranscript,
    parts: CallsParts,
    onJump: () -> Unit,
    conversationHost: ConversationHost = rememberConversationHost(),
    hide: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Null when there is no call, in which case no call chrome is drawn over the content.
    val session by controller.session.collectAsState()
    val context = LocalContext.current

    val watchHost = parts.watchHost
    val captionsUi = parts.captionsUi

    // Plain remember, not rememberSaveable, so an open invite, takeover or permission sheet is
    // lost on a configuration change.
    var inviting by remember { mutableStateOf<CallSession?>(null) }
    var busyOwner by remember { mutableStateOf<String?>(null) }
    var denied by remember { mutableStateOf<Wanted?>(null) }

    // A denial stores the wanted item so the permission sheet can retry the same request. An
    // intent failure clears it instead.
    val request = rememberCallPermissionRequest(
        wants = parts.wants,
        popups = parts.popups,
        onDenied = { denied = it },
        onIntentFailure = { denied = null },
        user = parts.user,
        start = parts.start,
        rejoin = parts.rejoin,
    )
    // The muted option calls this with the same wanted item but withAudio false.
    val go: (Wanted, Boolean) -> Unit = { wanted, withAudio -> proceedGrantedWanted(parts, wanted, withAudio) }

    conversationHost.ConversationHost(Modifier.fillMaxSize(), hide, onJump) {
        Box(Modifier.fillMaxSize()) {
            // Drawn first inside the Box, so everything composed after it, chrome and sheets,
            // stacks above it.
            content()
            val remoteAudio by controller.remoteAudio.collectAsState()

            // The call chrome floats over the content rather than resizing it.
            session?.let { live ->
                val paneState = rememberUpdatedState(pane)
                // Rebuilt only for a new group or generation. It reads the pane through paneState,
                // so a changed pane reaches the existing chat without a rebuild.
                val chat = remember(live.group, live.generation) {
                    CallChat(live.group, live.generation) { paneState.value }
                }
                // Runs again whenever the chat, the session or the minimized flag changes,
                // re-attaching the chat to the current session.
                LaunchedEffect(chat, live, live.minimized) { chat.attach(live) }

                // Inviting opens the invite sheet for this call; the chosen entry is not used here.
                val actions = inCallActions(parts, live, remember(live) { { _: String -> inviting = live } }, context)
                val host = parts.host
                // Remembered per controller so the same function objects survive recomposition and
                // do not reset the remember keys that watchSlots builds from them.
                val openVideo: () -> Unit = remember(controller) { controller::openFullScreen }
                val stopScreen = remember(controller) { controller::stopScreen }
                val slots = watchSlots(watchHost, live, host, controller, openVideo, stopScreen)
                // The seventh argument is true when the conversation host is bound to another
                // group or to none, since a null binding compares unequal to a non-null
                // live.group.
                CallPresence(
                    live,
                    remoteAudio,
                    actions,
                    slots,
                    captionsUi,
                    chat,
                    conversationHost.binding?.key?.group != live.group,
                    remember(controller) { { controller.minimize(false) } },
                )
            }

            // Another call holds the screen share; the user may take it over or dismiss.
            busyOwner?.let { owner ->
                TakeoverSheet(
                    owner,
                    VideoActions(
                        onDiscard = remember(controller) {
                            { busyOwner = null; controller.confirmScreenTakeover() }
                        },
                        onDismiss = remember { { busyOwner = null } },
                    ),
                )
            }

            // Uses the session captured when the invite was chosen, not the current one, so the
            // sheet keeps its group and generation if the call changes.
            inviting?.let { sheet ->
                CallInviteSheet(
                    sheet.group,
                    sheet.generation,
                    onDismiss = remember { { inviting = null } },
                )
            }

            denied?.let {
                // Each action clears denied before acting so the sheet closes first. The remember
                // keys include the wanted item, so retry and muted act on the current one.
                PermissionSheet(
                    onRetry = remember(request, it) {
                        { denied = null; request(it) }
                    },
                    onMuted = remember(go, it) {
                        { denied = null; go(it, false) }
                    },
                    onSettings = remember(context) {
                        { denied = null; openAppSettings(context) }
                    },
                    onDismiss = remember { { denied = null } },
                )
            }
        }
    }
}

/**
 * Builds the in-call slots for watching a call: the stage picture, the camera stage,
 * the present disc, the camera disc and the video chip.
 */
@Composable
private fun watchSlots(
    host: CallWatchHost,
    session: CallSession,
    callHost: CallHost,
    controller: CallController,
    openVideo: () -> Unit,
    stopScreen: () -> Unit,
): InCallSlots {
    // Null when the watch host has no page to show. held alone is not enough to pick the page
    // picture.
    val page = host.stage
    // Shown as the chrome while the host holds a page.
    val picture: @Composable (Modifier) -> Unit = { m ->
        Box(
            Modifier.fillMaxSize().background(Pose.black),
            contentAlignment = Alignment.TopStart,
        ) {
            PresentStage(
                presentationKey = "page",
                hasCameras = false,
                modifier = m,
                presentation = { pm -> Box(pm) { page?.invoke() } },
                cameras = { _, _ -> },
            )
        }
    }
    // Our camera flag here feeds both windowCameras and the later stateRowHidden count.
    val hostState by callHost.state.collectAsState()
    // Camera windows are shown when no page is held and some camera, ours or remote, is on.
    val windowCameras =
        if (host.held && page != null ||
            hostState.camera != "on" && remoteCameraNames(session).isEmpty()
        ) {
            // && binds tighter than ||. Cameras are off when a held page exists, or when our
            // camera is not "on" and no remote camera is named. Our camera off with one remote
            // camera gives true.
            false
        } else {
            true
        }
    // Collects the media state again inside its own composable. A missing generation becomes 0L
    // for the roster and process snapshot.
    val cameraStage: @Composable (Modifier) -> Unit = { m ->
        val media by callHost.state.collectAsState()
        val saver by controller.dataSaver.collectAsState()
        val roster =
            CallRoster(
                generation = media.generation ?: 0L,
                videoEnabled = session.snapshot?.videoEnabled == true,
                dataSaver = saver,
            )
        val process =
            CallProcessSnapshot(
                generation = media.generation ?: 0L,
                connection = media.connection,
                mic = media.mic,
                remoteUsers = media.remoteUsers,
                camera = media.camera,
                video = media.video,
            )
        val video = CallsSideUi.video(process, roster)
        val tiles = stageTiles(session, media.remote, video)
        val selected = rememberPresentCameras(tiles, true)
        val big = PresentVideoPlan.reception(selected, video.screen, true, false).big
        Box(m.background(Pose.black), contentAlignment = Alignment.TopStart) {
            // Camera tiles only once the host has a media generation.
            media.generation?.let { generation ->
                CompositionLocalProvider(
                    LocalPresentCameraCorner provides Corner.BOTTOM_END,
                ) {
                    WatchSlotsSaverCameras(
                        callHost = callHost,
                        generation = generation,
                        selected = selected,
                        big = big,
                    )
                }
            }
            // The switch appears only while our camera is ON. Its total counts every published
            // tile that has a uid, not only the selected ones.
            if (video.camera == CameraState.ON) {
                // Published tiles that have a uid.
                val named = tiles.count { it.published && it.uid != null }
                PresentCameraSwitch(
                    tiles = selected,
                    total = named,
                    modifier = Modifier.fillMaxSize(),
                    onSwitch = remember(controller) { controller::switchCamera },
                    main = true,
                )
            }
        }
    }
    // A held page wins over camera windows. With neither, no stage chrome is drawn.
    val chrome: (@Composable (Modifier) -> Unit)? =
        if (host.held && page != null) {
            picture
        } else if (windowCameras) {
            cameraStage
        } else {
            null
        }
    // Stage bottom chrome and full-bleed mode both apply only while a held page is shown.
    val stageHeight = if (host.held && page != null) 88.dp else 0.dp
    val minimizeStage = host.held && page != null
    val hasRemoteCameras = remoteCameraNames(session).isNotEmpty()
    // Portrait phones narrower than 700dp count as compact while camera windows show.
    val compact =
        if (windowCameras && (!host.held || page == null)) {
            val configuration = LocalConfiguration.current
            // A 411 by 891 dp screen counts as compact. 800 by 1280 does not, being 700 or wider,
            // and neither does 891 by 411, being landscape.
            configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
        } else {
            false
        }
    // Our camera counts as 1 when on. Our camera plus two remote cameras makes 3 and keeps the
    // state row, while ours plus one remote makes 2 and hides it.
    val stateRowHidden =
        compact && (if (hostState.camera == "on") 1 else 0) + remoteCameraNames(session).size <= 2
    // No camera disc unless the session snapshot exists and has video enabled.
    val discCameraStop: (@Composable (Dp) -> Unit)? =
        if (session.snapshot?.videoEnabled == true) {
            { size -> PresentCameraDisc(session, callHost, controller, size) }
        } else {
            null
        }
    // While camera windows show, only a screen-share chip is offered.
    val videoChip: (@Composable () -> Unit)? =
        if (!host.held) {
            // While not held, the chip is kept unless camera windows show and its label lacks the
            // fixed prefix checked here. A null label gives no chip.
            remoteVideoChip(session)
                ?.takeIf { !windowCameras || it.startsWith("\uD83D\uDDA5") }
                ?.let { label -> @Composable { VideoChip(label, openVideo) } }
        } else {
            null
        }
    // The present disc is active while the host watches or this participant is the screen sharer,
    // and enabled while the host is available or any screen is on.
    return InCallSlots(
        stage = chrome,
        watchDisc = { size ->
            val screenOn = session.snapshot?.screenEnabled == true
            val sharing = session.snapshot?.screen?.participantId?.let { it == session.participantId } == true
            val share = Icons.Rounded.Share
            Disc(
                icon = share,
                label = t("Present", "展示"),
                active = host.watching || sharing,
                enabled = host.available || screenOn,
                description =
                    if (!host.watching && !sharing) {
                        // The description reports on for the same watching or sharing condition
                        // that sets active.
                        t("Present", "展示")
                    } else {
                        t("Present, on", "展示，已开启")
                    },
                size = size,
                onClick =
                    remember(host, screenOn, sharing, stopScreen, openVideo) {
                        { host.onDisc(screenOn, sharing, stopScreen, openVideo) }
                    },
            )
        },
        stageBottomChrome = stageHeight,
        cameraDisc = discCameraStop,
        banners = videoChip,
        fullBleed = minimizeStage,
        immersive = stateRowHidden,
        chromeAutoHide = hasRemoteCameras,
    )
}

/**
 * Sheet shown when the microphone permission is missing: request it again, open the system
 * settings, or join muted.
 */
@Composable
private fun PermissionSheet(onRetry: () -> Unit, onMuted: () -> Unit, onSettings: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss goes to PoseModalSheet. The buttons are listed as retry, settings, muted, a
    // different order from the parameters.
    PoseModalSheet(onDismiss, Pose.surface) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
            Text(t("Microphone permission needed", "需要麦克风权限"), style = MaterialTheme.typography.titleMedium, color = Pose.textPrimary)
            TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Request permission", "请求权限")) }
            TextButton(onClick = onSettings, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Open system settings", "打开系统设置")) }
            TextButton(onClick = onMuted, modifier = Modifier.heightIn(min = 48.dp)) { Text(t("Join muted", "静音加入")) }
        }
    }
}

/** Pill-shaped clickable chip showing [label] on a single line. */
@Composable
private fun VideoChip(label: String, onClick: () -> Unit) {
    // The outer padding comes before clip and background, so it spaces the pill from its
    // neighbors. The last padding sits inside the clickable pill around the text.
    Row(
        Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .heightIn(min = 36.dp)
            .clip(CircleShape)
            .background(Pose.surface)
            .border(1.5.dp, Pose.outline, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = Pose.textPrimary, maxLines = 1)
    }
}
