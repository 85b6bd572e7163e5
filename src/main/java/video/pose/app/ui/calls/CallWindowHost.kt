/*
 * Shows the call either as a compact bubble or as the full in-call screen, depending on the
 * session's minimized flag; both branches read the same session and remote-audio data.
 */
package video.pose.app.ui.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import video.pose.app.calls.CallSession
import video.pose.app.calls.RemoteAudio
import video.pose.app.calls.SessionPhase

/**
 * The call presence for the host:
 *   - maximized → the full in-call screen (host supplies the surface through [slots]),
 *   - minimized → a one-line bubble.
 */
@Composable
fun CallPresence(
    s: CallSession,
    remote: List<RemoteAudio>,
    actions: InCallActions,
    slots: InCallSlots,
    captions: InCallCaptions?,
    chat: CallChat?,
    showName: Boolean = true,
    onRestore: () -> Unit,
) {
    // Draws nothing at all when no window state is available.
    val state = rememberCallWindowState() ?: return
    if (s.minimized) {
        // The time source is remembered so the per-second clock keeps one stable reference across
        // recompositions.
        val now = rememberSecondClock(remember { System::currentTimeMillis })
        CallBubble(
            state = state,
            timer = timerText(s, now),
            speaking = remote.any { it.speaking },
            recording = s.recording.state == "on",
            micOn = s.micOn,
            micEnabled = s.phase == SessionPhase.CONNECTED,
            onMic = remember(actions, s) { { actions.onMic(!s.micOn) } },
            onRestore = onRestore,
        )
    } else {
        // Full bleed needs both a stage slot and the fullBleed request; either alone gives normal
        // bars.
        CallSystemBars(slots.immersive, fullBleed = slots.stage != null && slots.fullBleed)
        InCallScreen(s, remote, actions, slots, captions = captions, chat = chat, showName = showName)
    }
}
