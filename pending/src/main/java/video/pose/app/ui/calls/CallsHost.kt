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

/**
 * True while a call is on, whether expanded or minimized.
 */
val LocalInCall = compositionLocalOf { false }

/**
 * The starters for calls, or null outside [CallsHost].
 */
val LocalCallStarter = compositionLocalOf<CallStarter?> { null }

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

    // Tells the controller when the app leaves the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(controller, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) controller.appBackgrounded()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition, or a change of controller or lifecycle, releases the engine as
            // well as the observer.
            controller.releaseEngine()
        }
    }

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
                    controller::onNetworkChanged,
                )
            } else {
                null
            }
        onDispose { watch?.dispose() }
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
                if (ContextCompat.checkSelfPermission(context, mic) == PackageManager.PERMISSION_GRANTED) {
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
                join = { g, n, cam -> request(Wanted.Channel(g, n, cam)) },
                joinByLink = { token, name, mic, cam -> request(Wanted.Link(token, name, mic, cam)) },
            )
        }

    val inviting = remember { mutableStateOf<CallEvent?>(null) }

    // The owner named by the latest busy event.
    val busyOwner = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(controller) {
        controller.events.collect { event ->
            if (event is CallEvent.Busy) busyOwner.value = event.owner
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
            onConfirm = { name, mic, camera ->
                starter.joinByLink(request.token, name, mic, camera)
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
        remember(callGroup, available, shown) {
            if (callGroup != null && available) {
                CallTranscript(
                    group = callGroup,
                    captions = { captionsNow.value!! },
                    open = transcriptShown.value,
                    setOpen = { transcriptShown.value = it },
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
            controller::setCamera,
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
