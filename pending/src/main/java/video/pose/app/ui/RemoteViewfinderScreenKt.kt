package video.pose.app.ui

import android.graphics.Bitmap
import android.view.SurfaceView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.home.Face
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.ImmersiveBars
import video.pose.app.ui.home.RecordAction
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose
import video.pose.core.projection.RiderViewPhase
import video.pose.core.protocol.CameraSettingsPayload

@Composable
fun RemoteViewfinderScreen(
    preview: RiderPreview,
    replay: RiderReplay,
    rider: RiderControl,
    title: String,
    onBack: () -> Unit,
    controls: RemoteViewfinderControls? = null,
    recordingMs: Long? = null,
    recordingState: State<HomeState>? = null,
    nativePicture: Boolean = true,
    posters: ViewfinderPosters? = if (nativePicture) {
        ViewfinderPosters.of(LocalContext.current.applicationContext)
    } else {
        null
    },
) {
    val previewState by preview.view.collectAsStateWithLifecycle()
    val controlState = rider.view.collectAsStateWithLifecycle()
    val control by controlState.narrow(::remoteControlFacts)
    val shownState = replay.view.collectAsStateWithLifecycle()
    val shown by shownState.narrow(::shownReplay)
    // Remembered so a screen without controls collects one stable default view.
    val emptyRemote = remember { MutableStateFlow(RemoteViewfinderControls.View()) }
    val remote by (controls?.view ?: emptyRemote).collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A preview that is no longer open when the screen starts returns straight back.
    LaunchedEffect(preview) { if (!preview.view.value.open) onBack() }
    DisposableEffect(preview, lifecycle) {
        lifecycleEffect(lifecycle, preview, controls)
    }
    // The replay is closed when the screen leaves or a different replay is passed.
    DisposableEffect(replay) { onDispose { replay.close() } }
    KeepScreenOn(viewfinderKeepsScreenOn(previewState, shown))
    // Immersive: the peer's picture fills the screen.
    ImmersiveBars(true)
    // Admission needs an open, unsuspended preview that either has a control or has been handed
    // over to the run.
    val admitted = previewState.open &&
        !previewState.suspended &&
        (
            previewState.control != null ||
                previewState.transferredToRun
            )
    // Keying on resumes re-opens the camera after each resume, even when the camera id and
    // admission are unchanged.
    LaunchedEffect(
        controls,
        previewState.cameraId,
        admitted,
        previewState.resumes,
    ) {
        // The remote controls open the camera only while the preview is admitted.
        if (admitted) {
            val cameraId = previewState.cameraId
            // Without a camera id, or without remote controls, nothing is opened.
            if (cameraId != null) controls?.open(cameraId)
        }
    }
    RemoteRunTransfer(rider, preview, controlState, previewState)
    // The SurfaceView the live picture is drawn on.
    val surface = remember { mutableStateOf<SurfaceView?>(null) }
    // When the current surface was set; compared against the replay's render time.
    var surfaceSince by remember { mutableStateOf<Long?>(null) }
    // The picture counts as live only if the replay shows it and the poster does not still cover
    // it for the current surface.
    val live =
        !previewState.suspended &&
            shown.pictureShown &&
            !posterCovers(
                shown.renderedAtMs,
                surfaceSince,
            )
    val poster = rememberPoster(posters, previewState.posterKey, surface.value, live)
    val selectedHere = controlFactsOf(control).selectedCameraIds.contains(previewState.cameraId)
    val stop = selectedHere && (controlFactsOf(control).canRetryEnd || controlFactsOf(control).canEnd)
    // Stopping is offered whenever this camera is selected and the run can end. Beginning also
    // needs an open preview with no notice, no handover to the run, and canBegin.
    val offered = stop || !(
        !selectedHere ||
            !previewState.open ||
            previewState.notice != null ||
            previewState.transferredToRun ||
            !controlFactsOf(control).canBegin
        )
    // The record button follows what the control facts allow.
    val button =
        when {
            // Order matters: a retry of the end wins, then begin-or-nothing when ending is
            // impossible. A countdown shows cancel only while not handed over.
            controlFactsOf(control).canRetryEnd -> RecordAction.STOP_AGAIN
            !controlFactsOf(control).canEnd -> if (controlFactsOf(control).canBegin) RecordAction.REC else RecordAction.NONE
            controlFactsOf(control).phase == RiderViewPhase.COUNTDOWN && !previewState.transferredToRun ->
                RecordAction.CANCEL
            else -> RecordAction.STOP
        }
    val failed = viewfinderFailed(previewState, shown)
    DarkSurface {
        viewfinderContent(poster, nativePicture, replay, live, controls, shownState, failed, title, controlState, selectedHere, shown, surface, surfaceSince, remote, previewState, recordingMs, recordingState, onBack, preview, offered, button, control, rider)
    }
}

private fun controlFactsOf(control: RemoteControlFacts): RemoteControlFacts = control

@Composable
private fun rememberPoster(
  posters: ViewfinderPosters?,
  key: String?,
  surface: SurfaceView?,
  live: Boolean,
): Bitmap? {
  // seeded from the in-memory cache, reset whenever the key changes
  var poster by remember(key) { mutableStateOf(key?.let { posters?.cached(it) }) }
  // while not live, load the saved poster
  LaunchedEffect(posters, key, live) {
    if (posters != null && key != null && !live) {
      // A missing saved poster keeps the cached one.
      posters.load(key)?.let { poster = it }
    }
  }
  // while live, grab a frame after a short wait and save it every five seconds
  LaunchedEffect(posters, key, surface, live) {
    if (posters != null && key != null && surface != null && live) {
      delay(400)
      // Runs until the effect is cancelled, when live, key, surface or posters change or the
      // screen leaves composition.
      while (true) {
        // A frame that can't be copied is skipped. Saving doesn't update the shown poster; it
        // changes only through the cache seed or load.
        ViewfinderPosters.copy(surface)?.let { posters.save(key, it) }
        delay(5_000)
      }
    }
  }
  return poster
}

/** Whether the viewfinder should show the connection as failed. */
internal fun viewfinderFailed(
  state: RiderPreview.View,
  shown: RiderReplay.View,
): Boolean =
  state.open && !state.suspended && (
    state.notice != null && state.retryable ||
    state.stale && state.retryable ||
    !state.transferredToRun && state.notice == null && shown.outcome in GAVE_UP
  )

/**
 * The status line the viewfinder prints, or null when there is none.
 */
internal fun viewfinderLine(
  state: RiderPreview.View,
  shown: RiderReplay.View,
  live: Boolean,
  failed: Boolean,
  name: String = "",
): String? =
  when {
    !state.open -> null
    // A notice outranks every other line, including the failed text.
    state.notice != null -> state.notice
    state.stale && !live -> t(
      "{name} isn't available in background — turn it on on that phone, or open Pose Video there.",
      "{name} 未开启后台可用——请在那台手机上开启，或打开 Pose Video。",
      "name" to name,
    )
    // Comes after the background message, so a stale, retryable, not-live state shows that message
    // rather than "Can't connect".
    failed -> t("Can't connect", "无法连接")
    state.suspended || state.waiting -> t("Connecting…", "连接中…")
    // an empty replay text shows no line
    state.transferredToRun && shown.outcome !in WAITING -> replayCopy(shown).takeIf { it.isNotEmpty() }
    // Reached when not transferred to run, or the replay outcome is still waiting.
    !live -> t("Connecting…", "连接中…")
    shown.outcome == RiderReplay.Outcome.BUFFERING ||
      shown.outcome == RiderReplay.Outcome.BUFFERING_INCOMPLETE ||
      shown.outcome == RiderReplay.Outcome.BUFFERING_UNREACHABLE
      -> t("Buffering", "缓冲中")
    else -> null
  }

@Composable
private fun HudLine(text: String) {
  Text(
    text,
    modifier = Modifier
      .padding(horizontal = 24.dp)
      .clip(RoundedCornerShape(8.dp))
      .videoPlate(RoundedCornerShape(8.dp))
      .padding(horizontal = 10.dp, vertical = 4.dp),
    color = Pose.onVideo,
    style = MaterialTheme.typography.bodyMedium,
    textAlign = TextAlign.Center,
  )
}

/**
 * Maps a tap to 0..1 of the viewfinder. For example, (540, 960) on a 1080x1920 view gives 0.5,
 * 0.5, and taps past an edge clamp to 0 or 1.
 */
internal fun focusPayload(
    focus: Offset,
    size: IntSize,
    lock: Boolean?
): CameraSettingsPayload {
    val px = (focus.x / size.width).coerceIn(0f, 1f)
    val py = (focus.y / size.height).coerceIn(0f, 1f)
    return CameraSettingsPayload(focusPx = px, focusPy = py, focusLock = lock)
}

@Composable
private fun FocusRing(point: Offset) {
    val density = LocalDensity.current
    // Shifting by 27dp, half the 54dp size, centres the ring on the tap point. Two 2dp borders,
    // separated by 2dp padding, draw an edge-coloured outer ring around a chip-coloured inner
    // ring.
    Box(
        modifier = Modifier
            .offset(
                x = with(density) { point.x.toDp() } - 27.dp,
                y = with(density) { point.y.toDp() } - 27.dp
            )
            .size(54.dp)
            .border(2.dp, Pose.videoChipEdge, CircleShape)
            .padding(2.dp)
            .border(2.dp, Pose.videoChip, CircleShape)
    )
}

/** True while the viewfinder may hold the screen awake: the preview is open, not
 *  suspended, shows no notice, and the replay outcome is still waiting. */
internal fun viewfinderKeepsScreenOn(
    state: RiderPreview.View,
    shown: RiderReplay.View
): Boolean = state.open && !state.suspended && state.notice == null &&
    shown.outcome in WAITING

/**
 * Hands the viewfinder over to the run once the run is active and the preview has
 * not been transferred yet. Re-runs whenever the run, its targets, the acceptance,
 * the observed frame or the preview's execution id change.
 */
@Composable
private fun RemoteRunTransfer(
    rider: RiderControl,
    preview: RiderPreview,
    source: State<RiderControl.View>,
    state: RiderPreview.View
) {
    // Reading the value here recomposes on every control change, so the effect keys below see
    // fresh values.
    val control = source.value
    LaunchedEffect(
        control.run,
        control.targets,
        control.accepted,
        control.observedFrame,
        state.control?.executionId
    ) {
        // The transferredToRun check stops a key change after the handover from transferring
        // again.
        if (control.runActive && !state.transferredToRun) {
            // A null result transfers nothing; a later key change retries.
            rider.previewRun(state.cameraId)?.let { (frame, edge) ->
                preview.transferToRun(frame, edge)
            }
        }
    }
}

/** Picks only what RemoteControl reads. */
internal fun remoteControlFacts(view: RiderControl.View): RemoteControlFacts =
    RemoteControlFacts(
        selected = view.selectedCameraIds,
        canBegin = view.canBegin,
        canEnd = view.canEnd,
        canRetryEnd = view.canRetryEnd,
        phase = view.phase,
        observedFrame = view.observedFrame,
        authorityFresh = view.frameFresh
    )

/** Keeps only what describes the shown picture; everything else takes its default. */
internal fun remotePictureFacts(view: RiderReplay.View): RiderReplay.View = RiderReplay.View(
    aspect = view.aspect,
    outcome = view.outcome,
    picture = view.picture,
    pictureShown = view.pictureShown,
    renderedAtMs = view.renderedAtMs
)

@Composable
private fun RemoteStatusLine(
    state: RiderPreview.View,
    source: State<RiderReplay.View>,
    live: Boolean,
    failed: Boolean,
    name: String
) {
    // Nothing is drawn when there is no line to show.
    viewfinderLine(state, source.value, live, failed, name)?.let { HudLine(it) }
}

/**
 * The record countdown, shown in whole seconds (rounded up) on the rider selected here.
 */
@Composable
private fun RemoteCountdown(
    source: State<RiderControl.View>,
    selectedHere: Boolean,
) {
    // A DERIVED state (`narrow`): only this figure's value recomposes. The countdown is shown
    // ONLY while the watched rider runs.
    val whole = source
        .narrow { view -> if (view.runActive) view.countdownRemainingMs else null }
        .value
    // A zero or negative remainder hides the digits.
    if (whole != null && selectedHere && whole > 0) {
        // Integer ceiling division: 1 ms shows 1, 1000 ms shows 1, 1001 ms shows 2, so the digits
        // never read 0 while time remains.
        CountdownDigits(((whole + 999) / 1000).toInt())
    }
}

/** The recording timer chip, shown only for the rider selected here. From a [HomeState] SOURCE
 *  it is the remote face's observed elapsed time — a DERIVED state reading ONLY the remote
 *  face — so it updates without recomposing the whole screen; otherwise it reads the
 *  EXPLICIT ms. */
@Composable
private fun RemoteRecordingTimer(
    selectedHere: Boolean,
    recordingMs: Long?,
    source: State<HomeState>?,
) {
    // A source overrides recordingMs; a remote face that is not recording gives null and hides the
    // chip.
    val elapsed = if (source != null) {
        source
            .narrow { state -> (state.remote as? Face.Recording)?.observedMs }
            .value
    } else {
        recordingMs
    }
    if (selectedHere && elapsed != null) {
        TimerChip(elapsedMs = elapsed, remote = true)
    }
}
