package video.pose.app.ui.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.UnfoldLess
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import video.pose.app.calls.CallSession
import video.pose.app.calls.Participant
import video.pose.app.calls.RemoteAudio
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/**
 * The full in-call screen: the name, timer and connection state on top; the host's [chrome]
 * stage (or the people in the call) in the middle with its banners and captions; the controls at
 * the bottom (mic, the host's camera and present discs, more, minimize, leave); and the in-call
 * sheets and the host's overlay over it all.
 */
@Composable
fun InCallScreen(
    session: CallSession,
    remote: List<RemoteAudio>,
    actions: InCallActions,
    chrome: InCallSlots,
    captions: InCallCaptions? = null,
    chat: CallChat? = null,
    showName: Boolean = true,
) {
    var open by remember { mutableStateOf<InCallSheet?>(null) }
    val now = rememberSecondClock { System.currentTimeMillis() }
    val recording = session.recording.state == "on"
    // When recording was first seen on, for the elapsed time in the More sheet.
    val recSince = remember(recording) { if (recording) System.currentTimeMillis() else 0L }
    // Around a full-bleed stage the chrome (the top bar and the controls) hides after a delay, and a tap on the stage
    // toggles it; each tap starts the delay again.
    val shown = remember { mutableStateOf(true) }
    val touches = remember { mutableStateOf(0) }
    LaunchedEffect(chrome.stage != null && chrome.fullBleed, chrome.chromeAutoHide, shown.value, touches.value) {
        autoHideChrome(chrome.stage != null && chrome.fullBleed, chrome, shown)
    }
    val chromeShown = shown.value || !chrome.chromeAutoHide
    val tap = remember(chrome.chromeAutoHide) { ChromeTapHandler(chrome, shown, touches) }
    Box(Modifier.fillMaxSize().background(Pose.background)) {
        Column(Modifier.fillMaxSize()) {
            if (!chrome.immersive && chromeShown) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        if (showName) {
                            Text(
                                session.groupName.ifBlank { t("Call", "通话") },
                                color = Pose.textPrimary,
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Text(
                            timerText(session, now) + if (recording) " · " + t("Recording", "录制中") else "",
                            color = if (recording) Pose.recordDot else Pose.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    CallStatusIcon(callStatus(session, now, chrome.slow), actions.onLeave, actions.onReconnect)
                }
            }
            Box(Modifier.fillMaxWidth().weight(1f).pointerInput(chrome.chromeAutoHide, tap)) {
                val stage = chrome.stage
                if (stage != null) stage(Modifier.fillMaxSize()) else People(session, remote, Modifier.align(Alignment.Center))
                chrome.banners?.invoke()
            }
            VoiceCaptionArea(captions)
            if (chromeShown) Row(
                Modifier.fillMaxWidth().padding(horizontal = Pose.gutter, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Disc(
                    icon = if (session.micOn) Icons.Rounded.Mic else Icons.Rounded.MicOff,
                    label = t("Mic", "麦克风"),
                    active = session.micOn,
                    description = if (session.micOn) t("Microphone, on", "麦克风，已开启") else t("Microphone, off", "麦克风，已关闭"),
                    onClick = { actions.onMic(!session.micOn) },
                )
                chrome.cameraDisc?.invoke(DISC)
                chrome.watchDisc?.invoke(DISC)
                Disc(Icons.Rounded.MoreHoriz, t("More", "更多"), onClick = { open = InCallSheet.MORE })
                Disc(Icons.Rounded.UnfoldLess, t("Minimize", "最小化"), onClick = actions.onMinimize)
                Disc(Icons.Rounded.CallEnd, t("Leave", "离开"), danger = true, onClick = actions.onLeave)
            }
            Spacer(Modifier.height(chrome.stageBottomChrome))
        }
        InCallSheets(session, open, now, recSince, actions, remote, captions, chat) { open = it }
        chrome.overlay?.invoke()
    }
}

/** The people in the call, one name a line, the speaking ones in the primary colour. */
@Composable
private fun People(session: CallSession, remote: List<RemoteAudio>, modifier: Modifier) {
    val speaking = remote.filter { it.speaking }.map { it.uid.toLong() }.toSet()
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        session.snapshot?.inCall.orEmpty().forEach { p ->
            Text(
                p.displayName.ifBlank { t("Guest", "访客") },
                color = if (p.rtcUid in speaking) Pose.primary else Pose.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** The current time, advancing once a second while composed. */
@Composable
fun rememberSecondClock(now: () -> Long): Long =
    produceState(now()) { while (true) { value = now(); delay(1_000) } }.value

/** The call's running time as m:ss (h:mm:ss past an hour), from its start to [now]; 0:00 before it starts. */
fun timerText(session: CallSession, now: Long): String =
    clockText(if (session.startedAt > 0L) now - session.startedAt else 0L)

/** A duration as m:ss, or h:mm:ss past an hour. */
fun clockText(ms: Long): String {
    val s = (ms / 1_000).coerceAtLeast(0)
    return if (s >= 3_600) "%d:%02d:%02d".format(s / 3_600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** How long the recording has run at [now]: from [startedAt] when known, else from [recSince]. */
fun recElapsedMs(startedAt: Long?, recSince: Long, now: Long): Long = (now - (startedAt ?: recSince)).coerceAtLeast(0)

/** The participant's presence as the engine reports it ([RemoteAudio.gone]); 0 when the engine has no entry. */
fun goneOf(p: Participant, remote: List<RemoteAudio>): Int =
    remote.firstOrNull { it.uid.toLong() == p.rtcUid }?.gone ?: RemoteAudio.PRESENT
