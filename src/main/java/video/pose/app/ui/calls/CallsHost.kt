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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import video.pose.app.calls.CallHostState
import video.pose.app.calls.SessionPhase
import video.pose.app.calls.VideoFlags
import video.pose.app.calls.VideoUi

/**
 * True while a call is on, whether expanded or minimized.
 */
val LocalInCall = compositionLocalOf { false }

/**
 * The starters for calls, or null outside [CallsHost].
 */
val LocalCallStarter = compositionLocalOf<CallStarter?> { null }

/** The conversation host of the app's call system, or null outside [CallsHost]. */
val LocalConversationHost = compositionLocalOf<ConversationHost?> { null }

/**
 * The call system for the app. Wires the call controller to permission prompts, the pre-join
 * dialog, the transcript pane and the camera controls, and provides the in-call locals to
 * [content].
 */
@Composable
fun CallsHost(
    parts: CallsParts,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val controller = parts.controller

    // Tells the controller whether the app is in the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(controller, lifecycle) { observeLifecycle(lifecycle, controller) }

    val session by controller.session.collectAsState()

    // The network is watched only while a call is on.
    val inCall = session != null
    // Keyed on inCall only, so the watch is made when a call starts and disposed when it ends.
    // Going from one session to another without a null between keeps the same watch.
    DisposableEffect(controller, inCall) {
        val watch =
            if (inCall) {
                CallNetworkWatch(
                    context.applicationContext,
                    controller::setOnline,
                )
            } else {
                null
            }
        onDispose { watch?.close() }
    }

    val canRecord by controller.audioOwned
        .collectAsState()

    // --- The permission flow, in its whole. ---
    val wanted = remember { mutableStateOf<Wanted?>(null) }
    val denied = remember { mutableStateOf<String?>(null) }

    val go: (Wanted, Boolean) -> Unit =
        remember(controller) {
            { w: Wanted, mic: Boolean ->
                when (w) {
                    is Wanted.Channel -> controller.startOrJoin(w.group, w.generation, mic, w.camera)
                    is Wanted.Link -> controller.enterByLink(w.token, mic, w.name, w.camera)
                }
            }
        }

    val permission =
        ActivityResultContracts.RequestPermission()
    val onResult =
        remember(go, context) {
            { granted: Boolean ->
                val heard = wanted.value
                // Cleared before joining, so a result that arrives with no pending request does
                // nothing.
                wanted.value = null
                // A denied microphone still joins, with the microphone off. A result that arrives
                // after this composition was rebuilt finds no pending request, and nothing is
                // joined.
                if (heard != null) go(heard, granted)
            }
        }
    val launcher = rememberLauncherForActivityResult(permission, onResult)

    // Joins at once when the microphone is granted, otherwise asks for it first.
    val request: (Wanted) -> Unit =
        remember(go, context, launcher) {
            { w: Wanted ->
                val mic = Manifest.permission.RECORD_AUDIO
                if (w is Wanted.Link && !w.mic) {
                    go(w, false)
                } else if (ContextCompat.checkSelfPermission(context, mic) == PackageManager.PERMISSION_GRANTED) {
                    // When the permission is already held, the join happens now and no prompt is
                    // shown.
                    go(w, true)
                } else {
                    wanted.value = w
                    launcher.launch(mic)
                }
            }
        }

    // Remembered with no keys, so it keeps calling the request built in the first composition.
    val starter =
        remember {
            CallStarter(
                start = { g, n, cam -> request(Wanted.Channel(g, n, cam)) },
                startLink = { token, name, mic, cam -> request(Wanted.Link(token, name, mic, cam)) },
            )
        }

    val inviting = remember { mutableStateOf<CallEvent?>(null) }

    // The owner named by the latest busy event.
    val busyOwner = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(controller) {
        controller.events.collect { event ->
            if (event is CallEvent.ScreenBusy) busyOwner.value = event.owner
        }
    }

    // --- The pre-join dialog. ---

    val preJoin = remember { mutableStateOf<PreJoinRequest?>(null) }
    val onPreJoin: (PreJoinRequest) -> Unit = remember { { preJoin.value = it } }

    PendingEntryEffect(starter, parts, onPreJoin)

    preJoin.value?.let { request ->
        val defaultName = parts.defaultName()
        // Confirming goes through the starter, so the microphone check still applies. The dialog
        // closes on both confirm and dismiss.
        PreJoinDialog(
            request = request,
            defaultName = defaultName,
            onJoin = { name, mic, camera ->
                starter.startLink(request.token, name, mic, camera)
                preJoin.value = null
            },
            onDismiss = { preJoin.value = null },
        )
    }

    val conversationHost = remember { ConversationHost() }

    val watchHost = remember { CallWatchHost() }

    // Saveable, so it survives activity recreation. It becomes true once the camera is granted, or
    // found already granted.
    val askedOnJoin = rememberSaveable { mutableStateOf(false) }

    val cameraPermission =
        ActivityResultContracts.RequestPermission()
    val onCameraResult =
        remember(controller, context, askedOnJoin) {
            { granted: Boolean ->
                askedOnJoin.value = true
                // A denial leaves the camera off, yet still counts as asked.
                if (granted) controller.setCamera(true)
            }
        }
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        cameraPermission,
        onCameraResult,
    )

    val onCamera: (Boolean) -> Unit =
        remember(context, controller, cameraPermissionLauncher, askedOnJoin) {
            { on: Boolean ->
                when {
                    // Turning the camera off never needs a permission.
                    !on -> controller.setCamera(false)
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED -> {
                        askedOnJoin.value = true
                        controller.setCamera(true)
                    }
                    else -> cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
        }

    CallEventEffects(controller, context, watchHost, onCamera)

    val avoid = remember { CallAvoid() }

    val expanded = session != null && session!!.let { !it.minimized }
    val captionsUi = session?.let { rememberInCallCaptions(parts, it) }
    val available = captionsUi?.transcriptAvailable == true

    // A transcript is for one call, and starts closed.
    val callId = session?.callId
    // Keyed on the call and on availability, so a new call, or a change in availability, resets it
    // to closed.
    val transcriptShown =
        remember(callId, available) { mutableStateOf(false) }
    // Lets the pane read the latest captions without being rebuilt on each caption change.
    val captionsNow = rememberUpdatedState(captionsUi)
    val callGroup = session?.group
    val shown = transcriptShown.value
    // Keyed on shown as well, so opening or closing builds a new pane that carries the current
    // open value.
    val pane =
        remember(callGroup, available, shown, transcriptShown) {
            if (callGroup != null && available) {
                CallTranscript(
                    group = callGroup,
                    live = { captionsNow.value!! },
                    shown = transcriptShown.value,
                    setShown = { transcriptShown.value = it },
                )
            } else {
                null
            }
        }

    CompositionLocalProvider(
        LocalCallTranscript provides pane,
        LocalInCall provides (session != null),
        LocalConversationHost provides conversationHost,
        LocalCallAudioOwned provides canRecord,
        LocalCallStarter provides starter,
        LocalCallsParts provides parts,
        LocalCallWatchHost provides watchHost,
        LocalCallExpanded provides expanded,
        LocalCallAvoid provides avoid,
    ) {
        val hostFront by parts.host.state.collectAsState()
        ProvideCameraControl(
            hostFront.cameraFront,
            controller::cameraControl,
        ) {
            Box(Modifier.fillMaxSize()) {
                content()
                // Drawn after content in the Box, so the expanded call sits above it.
                if (session != null && !session!!.minimized) {
                    ExpandedCall(
                        controller = controller,
                        transcript = pane,
                    )
                }
            }
        }
    }
}

/** The call, not minimized, over the app: its presence with the call's own actions; Invite opens the call's invite sheet, Chat its channel's chat. */
@Composable
private fun ExpandedCall(controller: CallController, transcript: CallTranscript?) {
    val session = controller.session.collectAsState().value ?: return
    val remote by controller.remoteAudio.collectAsState()
    val parts = LocalCallsParts.current ?: return
    val context = LocalContext.current
    // The session the invite was opened from, so the sheet keeps its group and generation.
    var inviting by remember { mutableStateOf<CallSession?>(null) }
    val actions = inCallActions(parts, session, { inviting = session }, context)
    // The call's channel chat (More > Chat), a fresh one for each group and generation; the pane is read as it is now.
    val pane = rememberUpdatedState(transcript)
    val chat = remember(session.group, session.generation) { CallChat(session.group, session.generation) { pane.value } }
    // While a watch room is held, the call's stage is the watch layer's (the video beside the call's cameras).
    val watch = LocalCallWatchHost.current
    val stage = watch?.stage?.takeIf { watch.watching }
    CallPresence(session, remote, actions, InCallSlots(stage = stage?.let { s -> { m -> Box(m) { s() } } }), transcript?.captions, chat = chat,
        onRestore = { controller.minimize(false) })
    chat.sheet()
    inviting?.let { CallInviteSheet(it.group, it.generation, onDismiss = { inviting = null }) }
}

/**
 * Keeps the controller told whether the app is in the foreground for as long as the effect lives.
 */
private fun DisposableEffectScope.observeLifecycle(lifecycle: Lifecycle, controller: CallController): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, _ ->
        controller.setAppVisible(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    lifecycle.addObserver(observer)
    // Reports the current state right away instead of waiting for the next lifecycle event.
    controller.setAppVisible(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    return onDispose {
        lifecycle.removeObserver(observer)
        // Once the effect leaves, the app counts as not visible, so the controller never keeps a
        // stale foreground flag.
        controller.setAppVisible(false)
    }
}

/**
 * Finishes the pending request once the microphone permission answer arrives. A denial still goes
 * ahead without the mic and tells the person where to turn it on.
 */
private fun onMicPermissionResult(
    go: (Wanted, Boolean) -> Unit,
    context: Context,
    wantedState: MutableState<Wanted?>,
    granted: Boolean,
) {
    val w = wantedState.value
    // Cleared before starting, so a later permission result cannot start the same request a second
    // time.
    wantedState.value = null
    // With no pending request, the answer is ignored.
    if (w != null) {
        if (granted) {
            go(w, true)
        } else {
            go(w, false)
            Toast.makeText(
                context,
                t(
                    "Microphone is off \u00b7 allow it in system settings",
                    "\u9ea6\u514b\u98ce\u672a\u5f00\u542f \u00b7 \u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8",
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}

/**
 * Starts what was asked for, first asking for the microphone when it is needed and not yet held.
 * A link that does not want the mic goes ahead without it.
 */
private fun requestMic(
    go: (Wanted, Boolean) -> Unit,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    wantedState: MutableState<Wanted?>,
    w: Wanted,
) {
    // A link that declined the mic starts without it even when the permission is already held.
    if (w is Wanted.Link && !w.mic) {
        go(w, false)
    } else if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
        go(w, true)
    } else {
        // Stored before launching so the result handler can find what to start.
        wantedState.value = w
        launcher.launch("android.permission.RECORD_AUDIO")
    }
}

/**
 * Closes the lobby sheet and joins the link with the devices the person chose.
 */
private fun confirmPreJoin(
    starter: CallStarter,
    p: PreJoinRequest,
    preJoinState: MutableState<PreJoinRequest?>,
    name: String,
    mic: Boolean,
    cam: Boolean,
) {
    preJoinState.value = null
    starter.startLink(p.token, name, mic, cam)
}

/**
 * Turns the camera on once granted. A denial is reported only when the person asked for the camera
 * themselves, not when it was requested on joining.
 */
private fun onCameraPermissionResult(
    controller: CallController,
    context: Context,
    askedOnJoinState: MutableState<Boolean>,
    granted: Boolean,
) {
    // Read and reset together so the quiet flag covers only this one answer, and a later manual
    // request reports a denial again.
    val quiet = askedOnJoinState.value
    askedOnJoinState.value = false
    if (granted) {
        controller.setCamera(true)
    } else if (!quiet) {
        cameraDenied(context)
    }
}

/**
 * Turns the camera on, asking for the permission first when it is not yet held.
 */
private fun requestCamera(
    context: Context,
    controller: CallController,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    askedOnJoinState: MutableState<Boolean>,
    onJoin: Boolean,
) {
    if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
        controller.setCamera(true)
    } else {
        // Tells the result handler whether to stay silent on a denial.
        askedOnJoinState.value = onJoin
        cameraPermission.launch("android.permission.CAMERA")
    }
}


internal fun inCallActions(
    parts: CallsParts,
    s: CallSession,
    onInvite: (String) -> Unit,
    context: Context,
): InCallActions {
    val c = parts.controller
    return InCallActions(
        onLeave = c::leave,
        onMinimize = { c.minimize(on = true) },
        onMic = c::setMic,
        onToggleRecording = c::toggleRecording,
        onStillHere = c::stillHere,
        onInvite = { onInvite(s.group) },
        onOpenSettings = { openAppSettings(context) },
        onReconnect = c::reconnectNow,
        dataSaver = c.dataSaver,
        onDataSaver = c::setDataSaver,
    )
}

/** Opens the app settings when the camera permission can no longer be asked for:
 *  no activity is reachable from [context], or no rationale would be shown. */
internal fun cameraDenied(context: Context) {
    // Walks the ContextWrapper chain, because a Compose context may wrap the Activity; the walk
    // stops at the first context that is not a wrapper.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // After a denial, a false rationale means the system will no longer show the prompt, so the
    // settings page is the only way left to grant the camera.
    val permanent = activity == null ||
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
    if (permanent) openAppSettings(context)
}

/** Opens this app's details page in the system settings in a new task; failures are ignored. */
internal fun openAppSettings(context: Context) {
    runCatching {
        // NEW_TASK is needed because the context may not be an Activity.
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** Handles the current pending call entry and consumes it afterwards: a join starts the call,
 *  open restores the minimized call, a link is resolved, and a ring is only consumed. */
@Composable
private fun PendingEntryEffect(
    starter: CallStarter,
    parts: CallsParts,
    onPreJoin: (PreJoinRequest) -> Unit,
) {
    val entry by CallIntents.pending.collectAsState()
    LaunchedEffect(entry) {
        val e = entry ?: return@LaunchedEffect
        when (e) {
            is PendingCallEntry.Join -> starter.start(e.group, e.generation, false)
            PendingCallEntry.Open -> parts.controller.minimize(on = false)
            is PendingCallEntry.Link -> openLink(e.token, starter, parts, onPreJoin)
            is PendingCallEntry.Ring -> {}
        }
        // The entry is consumed only after its handler returns; if a newer entry arrives first,
        // this effect is cancelled and the newer one is handled instead.
        CallIntents.consume(e)
    }
}

/** Collects the controller's events and opens the watch video door when requested. */
@Composable
private fun CallEventEffects(
    controller: CallController,
    context: Context,
    watch: CallWatchHost,
    onCameraWanted: (Boolean) -> Unit,
) {
    // Opens the video door once the watch is up and the controller holds a pending present request.
    val events = controller.events
    val live = watch.available || watch.presenting
    LaunchedEffect(controller, live) {
        // The live check comes first, so the present request is not taken while the watch is down;
        // keying on live retries it once the watch comes up.
        if (live && controller.takePresentVideo()) watch.openVideoDoor()
    }
    LaunchedEffect(events) {
        events.collect(CallEventCollector(context, watch, controller, onCameraWanted))
    }
}

/**
 * An exhaustive when, so a new ToastKey fails to compile until it gets a text here.
 */
internal fun toastText(key: ToastKey): String = when (key) {
    ToastKey.BLOCKED_RECORDING -> t("Can't call while recording", "录制中无法通话")
    ToastKey.REMOTE_REC_LEFT -> t("Camera started recording · left the call", "相机开始录制，已离开通话")
    ToastKey.FULL -> t("The call is full", "通话人数已满")
    ToastKey.ENDED -> t("The call has ended", "通话已结束")
    ToastKey.MOVED_ELSEWHERE -> t("Answered on another device", "已在另一设备接听")
    ToastKey.LINK_INVALID -> t("This link is no longer valid", "此链接已失效")
    ToastKey.REC_STARTED -> t("Recording started", "开始了录制")
    ToastKey.REC_STOPPED -> t("Recording stopped", "停止了录制")
    ToastKey.FAILED -> t("Couldn't connect", "无法连接")
}


/**
 * Builds the calls UI model for the open [group]. The group's call history is re-watched whenever
 * [group] or [generation] changes. Returns null when no group is open.
 */
@Composable
fun rememberCallsUi(
    parts: CallsParts,
    starter: CallStarter,
    group: String?,
    generation: Long,
    archived: Boolean,
): CallsUiModel? {
    // These collections and the effect above the early return run on every recomposition, even
    // when no group is open.
    val callState by parts.store.state.collectAsState()
    val session by parts.controller.session.collectAsState()
    val pendingRejoin by parts.controller.rejoin.collectAsState()
    val timeline by parts.history.items.collectAsState()

    // Keyed on both group and generation, so a change to either cancels the running effect and
    // starts a new one. When group becomes null, the old effect is cancelled and nothing new is
    // watched.
    LaunchedEffect(group, generation) {
        if (group != null) parts.history.watch(group, generation)
    }
    // Read before the early return because the recording toast lambda below captures it.
    val context = LocalContext.current
    group ?: return null
    val liveCall = callState.liveIn(group)
    // False when there is no session, or when the session belongs to another group.
    val inThisCall = session?.group == group
    return CallsUiModel(
        live = liveCall,
        inCall = inThisCall,
        // Blocked while the host reports a POSE block.
        blocked = parts.host.poseBlock() != null,
        canCall = !archived,
        onStart = { starter.start(group, generation, true) },
        onJoin = { starter.start(group, generation, false) },
        onOpen = { parts.controller.minimize(false) },
        onBlocked = { Toast.makeText(context, toastText(ToastKey.BLOCKED_RECORDING), Toast.LENGTH_SHORT).show() },
        rejoin = pendingRejoin == group,
        // The archived history merged with the live call, if any.
        timeline = CallTimeline.build(
            timeline[group].orEmpty(),
            liveCall?.call,
            inThisCall,
        ),
    )
}

/** Label for the video chip: the screen sharer when someone else shares, otherwise the remote
 *  participants with their camera on; null when video is off or nobody is shown. */
fun remoteVideoChip(s: CallSession): String? {
    val shared = s.snapshot?.takeIf { it.videoEnabled } ?: return null
    // Screen sharing takes precedence over cameras. A sharer missing from participants, or the
    // local user sharing, falls through to the camera list.
    shared.screen
        ?.let { sh -> shared.participants.firstOrNull { it.participantId == sh.participantId } }
        ?.takeIf { it.participantId != s.participantId }
        ?.let { return "🖥 ${it.displayName}" }
    val names = shared.inCall
        .filter { it.cam == "on" && it.participantId != s.participantId }
        .map { it.displayName }
    // An empty list gives null, so no chip is shown rather than a bare icon.
    return names.takeIf { it.isNotEmpty() }?.let { "📹 ${it.joinToString(", ")}" }
}


/** Opens a call link token. An invalid link shows a toast; a refused or offline preview starts
 *  the link directly; otherwise a member starts it and a non-member goes to the pre-join step. */
private suspend fun openLink(
    token: String,
    starter: CallStarter,
    parts: CallsParts,
    onPreJoin: (PreJoinRequest) -> Unit,
) {
    // Assigned only in the Ok branch; every other branch returns first.
    val name: String?
    val member: Boolean
    when (val r = parts.remote.linkPreview(token)) {
        is CallReply.Ok -> {
            name = r.value.channelName
            // Without an explicit answer from the preview, ask whether a known channel has this name.
            member = r.value.member ?: (name != null && parts.memberOfNamed(name))
        }
        is CallReply.Refused -> {
            // Only link_invalid stops here; any other refusal code still starts the link.
            if (r.code == "link_invalid") {
                parts.controller.toast(ToastKey.LINK_INVALID)
                return
            }
            starter.startLink(token, null, true, false)
            return
        }
        CallReply.Offline -> {
            starter.startLink(token, null, true, false)
            return
        }
    }
    // When the preview gives no answer and no channel name, this is false and the user goes to
    // pre-join.
    if (member) {
        starter.startLink(token, null, true, false)
    } else {
        onPreJoin(PreJoinRequest(token, name))
    }
}

/** Names of the remote participants with their camera on, or empty when video is off. */
fun remoteCameraNames(s: CallSession): List<String> =
    s.snapshot?.takeIf { it.videoEnabled }
        ?.let { shared ->
            shared.inCall
                .filter { it.cam == "on" && it.participantId != s.participantId }
                .map { it.displayName }
        }
        ?: emptyList()

/**
 * Stage for the session's watch room: the watch page next to the presented camera tiles,
 * with the camera cluster that can be swapped, collapsed or hidden.
 */
@Composable
internal fun watchSlotsContent(
    callHost: CallHost,
    controller: CallController,
    session: CallSession,
    host: CallWatchHost,
    page: (@Composable () -> Unit)?,
    m: Modifier,
) {
    val media by callHost.state.collectAsState()
    val collapsed by controller.camerasCollapsed.collectAsState()
    val cameraCorner by controller.cameraCorner.collectAsState()
    val saver by controller.dataSaver.collectAsState()

    // A missing generation becomes 0L in both snapshot and roster, so the two always agree.
    val video = CallsSideUi.video(
        CallProcessSnapshot(
            generation = media.generation ?: 0L,
            connection = media.connection,
            mic = media.mic,
            remoteUsers = media.remoteUsers,
            camera = media.camera,
            video = media.video,
        ),
        CallRoster(
            generation = media.generation ?: 0L,
            videoEnabled = session.snapshot?.videoEnabled == true,
            dataSaver = saver,
        ),
    )
    val people = stageTiles(session, media.remote, video)
    val roomId = session.snapshot?.watchRoom?.id
    // Keyed on call and watch room so a swap resets to unswapped when either changes; cluster
    // visibility is not keyed and carries over.
    var swapped by remember(session.callId, roomId) { mutableStateOf(false) }
    var clusterVisible by remember { mutableStateOf(true) }
    val selected = rememberPresentCameras(people, swapped)
    // Video slots are only rendered while the camera cluster is expanded and visible.
    val uids = if (!collapsed && clusterVisible) PresentVideoPlan.renderUids(selected) else emptyList()
    // An empty set while slots are hidden tells the host nothing is tiled, even though cameras are
    // still selected.
    val tiledNow = when {
        uids.isEmpty() -> emptySet()
        else -> selected.filter { it.mine || it.uid != null }.map { it.id }.toSet()
    }
    // A hidden cluster counts the same as a collapsed one when choosing the big tile.
    val bigUid = PresentVideoPlan.reception(selected, video.screen, swapped, collapsed || !clusterVisible).big
    PresentStage(
        presentationKey = session.snapshot?.watchRoom?.id ?: session.callId,
        hasCameras = selected.isNotEmpty(),
        modifier = m,
        cameraCount = selected.size,
        onSwapped = { swapped = it },
        onClusterVisible = { clusterVisible = it },
        collapsed = collapsed,
        onCollapsed = controller::setCamerasCollapsed,
        totalCameras = people.count { it.published && it.uid != null },
        speaking = media.remote.any { it.speaking },
        savedCorner = cameraCorner,
        onCorner = controller::setCameraCorner,
        cameraControls = { modifier, main -> WatchSlotsCameraSwitch(video, selected, people, controller, modifier, main) },
        cameras = { modifier, main ->
            WatchSlotsStage(uids, selected, people, host, media, callHost, bigUid, modifier, main)
        },
        presentation = { modifier -> Box(modifier) { page?.invoke() } },
    )
    // Publish the ids of the tiles the stage is showing to the host.
    val publish: () -> Unit = {
        if (host.tiled != tiledNow) host.tiled = tiledNow
    }
    // Runs after each successful composition, so the host only sees sets from committed frames;
    // the inequality check skips rewriting an unchanged set.
    SideEffect(publish)
}

// Camera switch slot of the watch layout, shown only while the local camera is on.
@Composable
private fun WatchSlotsCameraSwitch(
    video: VideoUi,
    selected: List<StageTile>,
    people: List<StageTile>,
    controller: CallController,
    modifier: Modifier,
    main: Boolean,
) {
    if (video.camera == CameraState.ON) {
        val published = people.count { it.published && it.uid != null }
        // Keyed on controller, so recompositions reuse one callback until the controller changes.
        val picture = remember(controller) { controller::switchCamera }
        PresentCameraSwitch(selected, published, modifier, picture, main)
    }
}

// Stage slot of the watch layout: the embedded call cameras plus the loading rings.
@Composable
private fun WatchSlotsStage(
    uids: List<Int>,
    selected: List<StageTile>,
    people: List<StageTile>,
    host: CallWatchHost,
    media: CallHostState,
    callHost: CallHost,
    big: Int?,
    modifier: Modifier,
    main: Boolean,
) {
    Box(modifier) {
        // The embedded cameras render only once the host state has a generation. Before that the
        // stage can show only the rings.
        media.generation?.let { generation ->
            EmbeddedCallCameras(
                callHost, generation, uids, big, Modifier.fillMaxSize(), main,
                LocalPresentCameraCorner.current.name,
            )
        }
        // Rings appear only when there are uids. They cover the local tile and tiles that have a
        // uid.
        if (uids.isNotEmpty()) {
            PresentLoadRings(
                selected.filter { it.mine || it.uid != null },
                people.count { it.published && it.uid != null },
                main,
                host.rings,
                host.nameOf,
                Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Saver variant that derives its uids from the selected tiles and always renders as main in the
 * bottom-end corner.
 */
@Composable
internal fun WatchSlotsSaverCameras(
    callHost: CallHost,
    generation: Long,
    selected: List<StageTile>,
    big: Int?,
) {
    EmbeddedCallCameras(
        callHost, generation, PresentVideoPlan.renderUids(selected), big,
        Modifier.fillMaxSize(), true, "BOTTOM_END",
    )
}

@Composable
internal fun PresentCameraDisc(
    session: CallSession,
    host: CallHost,
    controller: CallController,
    size: Dp,
) {
    val media by host.state.collectAsState()
    val context: Context = LocalContext.current
    // A granted result turns the camera on here, because the request path in onCamera never calls
    // setCamera itself. A refusal goes to cameraDenied instead.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            controller.setCamera(true)
        } else {
            cameraDenied(context)
        }
    }
    val request: () -> Unit = { permission.launch("android.permission.CAMERA") }
    val cameraUi = VideoUi(
        VideoFlags(true),
        CallsSideUi.camera(
            CallProcessSnapshot(
                media.generation ?: 0L,
                media.connection,
                media.mic,
                media.remoteUsers,
                camera = media.camera,
                cameraNote = media.cameraNote,
            )
        ),
    )
    // Compact below 700dp of width, so a 600dp screen is compact and a 700dp one is not.
    val compact = LocalConfiguration.current.screenWidthDp < 700
    // Any phase other than CONNECTED disables the disc.
    val disabled = session.phase != SessionPhase.CONNECTED
    // Turning the camera on asks for the permission first when it is not granted yet.
    val onCamera: (Boolean) -> Unit = { on ->
        if (on && ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            request()
        } else {
            controller.setCamera(on)
        }
    }
    CameraDisc(
        cameraUi,
        compact,
        disabled,
        VideoActions(onCamera, onCameraPermission = request),
        size,
    )
}
