package video.pose.app.ui.calls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import video.pose.app.calls.CallController
import video.pose.app.calls.CallSession
import video.pose.app.calls.CallsParts
import video.pose.app.calls.VideoActions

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
    val session by controller.session.collectAsState()
    val context = LocalContext.current

    val watchHost = parts.watchHost
    val captionsUi = parts.captionsUi

    // Holds the session the invite was opened from, so the sheet keeps that group and generation
    // even after the live session changes.
    var inviting by remember { mutableStateOf<CallSession?>(null) }
    var busyOwner by remember { mutableStateOf<String?>(null) }
    var denied by remember { mutableStateOf<Wanted?>(null) }

    // A failed settings intent clears denied, so no permission sheet stays open after it.
    val request = rememberCallPermissionRequest(
        wants = parts.wants,
        popups = parts.popups,
        onDenied = { denied = it },
        onIntentFailure = { denied = null },
        user = parts.user,
        start = parts.start,
        rejoin = parts.rejoin,
    )
    // withAudio is false when the user chooses to continue muted after a denial.
    val go: (Wanted, Boolean) -> Unit = { wanted, withAudio -> proceedGrantedWanted(parts, wanted, withAudio) }

    conversationHost.ConversationHost(Modifier.fillMaxSize(), hide, onJump) {
        Box(Modifier.fillMaxSize()) {
            content()
            val remoteAudio by controller.remoteAudio.collectAsState()

            // The call chrome floats over the content rather than resizing it.
            session?.let { live ->
                val paneState = rememberUpdatedState(pane)
                // Keyed on group and generation so a new generation of the same group gets a fresh
                // CallChat; the pane is read through updated state, so a new pane reaches the chat
                // without rebuilding it.
                val chat = remember(live.group, live.generation) {
                    CallChat(live.group, live.generation) { paneState.value }
                }
                // Runs again whenever the minimized flag changes, re-attaching the chat to the
                // current session.
                LaunchedEffect(live.minimized) { chat.attach(live) }

                // Inviting opens the invite sheet for this call; the chosen entry is not used here.
                val actions = inCallActions(parts, live, remember(live) { { _: String -> inviting = live } }, context)
                val host = parts.host
                // Remembered per controller so the references keep the same identity across
                // recompositions.
                val openVideo: () -> Unit = remember(controller) { controller::openFullScreen }
                val stopScreen = remember(controller) { controller::stopScreen }
                val slots = watchSlots(watchHost, live, host, controller, openVideo, stopScreen)
                // The flag is true when the conversation host has no binding or is bound to a
                // group other than this call's.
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

            inviting?.let { sheet ->
                CallInviteSheet(
                    sheet.group,
                    sheet.generation,
                    onDismiss = remember { { inviting = null } },
                )
            }

            denied?.let {
                // Each action clears denied first, so the sheet closes even if the retried request
                // reports a new denial through onDenied.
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
