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
import androidx.compose.runtime.DisposableEffectResult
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
import android.content.Context
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import video.pose.app.ui.home.RecordModeCopy
import video.pose.app.ui.home.Shutter
import video.pose.app.ui.home.label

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
    val shown by shownState.narrow(::remotePictureFacts)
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
    val surfaceSince = remember { mutableStateOf<Long?>(null) }
    // The picture counts as live only if the replay shows it and the poster does not still cover
    // it for the current surface.
    val live =
        !previewState.suspended &&
            shown.pictureShown &&
            !posterCovers(
                shown.renderedAtMs,
                surfaceSince.value,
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

// Outcomes the replay waits in, and those it gave up in.
private val WAITING = setOf(
    RiderReplay.Outcome.SERVER_UNREACHABLE, RiderReplay.Outcome.WAITING_UPLOAD, RiderReplay.Outcome.WAITING_MEDIA,
    RiderReplay.Outcome.BUFFERING_INCOMPLETE, RiderReplay.Outcome.BUFFERING_UNREACHABLE, RiderReplay.Outcome.TIMING_PENDING,
)
private val GAVE_UP = setOf(
    RiderReplay.Outcome.UNAVAILABLE, RiderReplay.Outcome.CANNOT_BE_SHOWN, RiderReplay.Outcome.PAIRING_ENDED,
    RiderReplay.Outcome.AUTHORITY_CHANGED, RiderReplay.Outcome.PLAYER_ERROR,
)

/** The poster still covers the picture until a frame is rendered on the surface set last. */
internal fun posterCovers(renderedAtMs: Long?, surfaceSince: Long?): Boolean =
    surfaceSince == null || renderedAtMs == null || renderedAtMs < surfaceSince

/**
 * The preview stops with the screen (its controls close) and comes back when the screen starts;
 * leaving the screen closes both ([RemoteViewfinderDisposer]).
 */
private fun lifecycleEffect(lifecycle: Lifecycle, preview: RiderPreview, controls: RemoteViewfinderControls?): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            preview.suspend()
            controls?.close()
        }
        if (event == Lifecycle.Event.ON_START) preview.resume()
    }
    lifecycle.addObserver(observer)
    return RemoteViewfinderDisposer(lifecycle, observer, preview, controls)
}

/** The screen over the picture: the title and close, the timer, the controls or a retry, and the shutter. */
@Composable
private fun viewfinderContent(
    poster: Bitmap?, nativePicture: Boolean, replay: RiderReplay, live: Boolean, controls: RemoteViewfinderControls?,
    shownState: State<RiderReplay.View>, failed: Boolean, title: String, controlState: State<RiderControl.View>,
    selectedHere: Boolean, shown: RiderReplay.View, surface: MutableState<SurfaceView?>, surfaceSince: MutableState<Long?>,
    remote: RemoteViewfinderControls.View, previewState: RiderPreview.View, recordingMs: Long?, recordingState: State<HomeState>?,
    onBack: () -> Unit, preview: RiderPreview, offered: Boolean, button: RecordAction, control: RemoteControlFacts, rider: RiderControl,
) {
    val shownNarrow = rememberUpdatedState(shown)
    val remoteState = rememberUpdatedState(remote)
    val state = rememberUpdatedState(previewState)
    val facts = rememberUpdatedState(control)
    Box(Modifier.fillMaxSize().background(Pose.black), contentAlignment = Alignment.TopStart) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            RemoteViewfinderContent(poster, nativePicture, replay, live, controls, shownState, failed, title, controlState,
                selectedHere, shownNarrow, surface, surfaceSince, remoteState, state)
        }
        Column(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    Text(
                        title,
                        Modifier.clip(RoundedCornerShape(8.dp)).videoPlate(RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Pose.onVideo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                HudChip(icon = Icons.Rounded.Close, contentDescription = RecordModeCopy.closePreview(), onClick = onBack)
            }
            RemoteRecordingTimer(selectedHere, recordingMs, recordingState)
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (failed) HudTextChip(RecordModeCopy.tryAgain()) { preview.retry() }
            else if (live) RemoteControlsRow(controls, remote)
            if (offered) {
                Shutter(button, observed = control.observedFrame && control.frameFresh, onClick = { beginOrEnd(rider, facts) },
                    description = if (button == RecordAction.REC && control.selectedCameraIds.size > 1)
                        t("REC · {n} phones", "REC · {n} 台手机", "n" to control.selectedCameraIds.size) else label(button))
            }
        }
    }
}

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
    return CameraSettingsPayload(focusX = px, focusY = py, focusLock = lock)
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
            rider.previewRun(state.cameraId ?: return@LaunchedEffect)?.let { (frame, edge) ->
                preview.transferToRun(frame, edge)
            }
        }
    }
}

/** Picks only what RemoteControl reads. */
internal fun remoteControlFacts(view: RiderControl.View): RemoteControlFacts =
    RemoteControlFacts(
        selectedCameraIds = view.selectedCameraIds,
        canBegin = view.canBegin,
        canEnd = view.canEnd,
        canRetryEnd = view.canRetryEnd,
        phase = view.phase,
        observedFrame = view.observedFrame,
        frameFresh = view.frameFresh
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


// Ends the take when it can be ended (or the end can be retried), otherwise begins one.
private fun beginOrEnd(rider: RiderControl, control: State<RemoteControlFacts>) {
    if (control.value.canEnd || control.value.canRetryEnd) {
        rider.end()
    } else {
        rider.begin()
    }
}

// Content of the viewfinder box: the replay picture, the cover, the gestures, the status line
// and the countdown, all sized to the box that fits the picture's aspect.
@Composable
private fun BoxWithConstraintsScope.RemoteViewfinderContent(
    poster: Bitmap?,
    nativePicture: Boolean,
    replay: RiderReplay,
    live: Boolean,
    controls: RemoteViewfinderControls?,
    shownState: State<RiderReplay.View>,
    failed: Boolean,
    title: String,
    controlState: State<RiderControl.View>,
    selectedHere: Boolean,
    shown: State<RiderReplay.View>,
    surface: MutableState<SurfaceView?>,
    surfaceSince: MutableState<Long?>,
    remote: State<RemoteViewfinderControls.View>,
    state: State<RiderPreview.View>,
) {
    // Uses the replay's own aspect, falling back to the poster's width over height (1920 by 1080
    // gives about 1.78); with neither, the aspect is null.
    val aspect = shown.value.aspect ?: poster?.let { it.width.toFloat() / it.height }
    val box = RiderReplay.box(maxWidth, aspect, maxHeight)
    if (shown.value.pictureShown && nativePicture) {
        val pictureReplay = shown.value.picture
        ReplayPicture(
            replay,
            pictureReplay,
            Modifier.size(box.first.dp, box.second.dp),
            remember {
                { view: SurfaceView? ->
                    surface.value = view
                    // Elapsed realtime is monotonic, so the attach time survives wall-clock
                    // changes; a detached surface clears it.
                    surfaceSince.value = if (view != null) SystemClock.elapsedRealtime() else null
                }
            },
        )
    }
    // Drawn after the picture, so inside the box the cover sits on top of it until the take is
    // live.
    if (!live) {
        ViewfinderCover(poster, Modifier.size(box.first.dp, box.second.dp))
    }
    if (controls != null) {
        RemoteViewfinderGestures(
            controls = controls,
            remote = remote.value,
            pictureShown = live,
            width = box.first,
            height = box.second,
        )
    }
    RemoteStatusLine(state.value, shownState, live, failed, title)
    RemoteCountdown(controlState, selectedHere)
}

@Composable
private fun RemoteControlsRow(
    controls: RemoteViewfinderControls?,
    remote: RemoteViewfinderControls.View,
) {
    // Null means support is not yet known, so only a retry is offered.
    when (remote.supported) {
        null ->
            controls?.let {
                HudTextChip(RecordModeCopy.tryAgain()) { it.retry() }
            }

        false ->
            HudLine(
                t(
                    "The camera phone's app does not support remote controls.",
                    "相机手机上的应用不支持远程控制。",
                ),
            )

        true -> {
            remote.failure?.let { HudLine(it) }
            if (remote.failure != null) {
                controls?.let { HudTextChip(RecordModeCopy.tryAgain()) { it.retry() } }
            }
            if (remote.ready) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    ZoomChips(
                        current = remote.applied,
                        available = true,
                        onSelect = { controls?.change(it) },
                        expectedZoom = remote.requested?.zoom ?: remote.applied?.zoom,
                    )
                }
            }
            // Focus chips are hidden when the camera reports focus as unsupported.
            if (remote.ready && remote.applied?.focusState != "UNSUPPORTED") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    HudTextChip(RecordModeCopy.centre()) {
                        // Normalised centre of the frame; recentring also drops any focus lock.
                        controls?.change(CameraSettingsPayload(focusX = 0.5f, focusY = 0.5f, focusLock = false))
                    }
                    val locked = remote.applied?.focusLock == true
                    HudTextChip(if (locked) RecordModeCopy.unlockFocus() else RecordModeCopy.lockFocus(), selected = locked) {
                        // The toggle is based on the applied lock state, not on a pending request.
                        controls?.change(CameraSettingsPayload(focusLock = !locked))
                    }
                }
            }
        }
    }
}

/**
 * The cover drawn over the remote viewfinder: the poster bitmap, muted, when there is one, and a
 * camera icon when there is not.
 *
 * @param poster The remote's current/last poster frame, shown muted. null falls back to an icon.
 */
@Composable
private fun ViewfinderCover(poster: Bitmap?, modifier: Modifier) {
    Box(modifier.background(Pose.sunken), contentAlignment = Alignment.Center) {
        if (poster != null) {
            // Keyed on the poster instance, so the wrapper is rebuilt only when a different bitmap
            // arrives, not on every recomposition.
            val bitmap = remember(poster) { poster.asImageBitmap() }
            // Fit keeps the whole frame visible; any space left over shows the sunken background
            // behind it, and the 0.7 alpha mutes the frame against that background.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(0.7f),
                contentScale = ContentScale.Fit,
            )
        } else {
            Icon(
                Icons.Rounded.Videocam,
                contentDescription = null,
                tint = Pose.textDisabled,
                modifier = Modifier.offset(y = (-64).dp).size(56.dp),
            )
        }
    }
}

@Composable
fun BoxScope.RemoteViewfinderGestures(
    controls: RemoteViewfinderControls,
    remote: RemoteViewfinderControls.View,
    pictureShown: Boolean,
    width: Float,
    height: Float,
) {
    // Tap to focus, long press to lock focus, double tap to focus the centre unlocked,
    // and pinch to zoom. The overlay has the size of the shown picture.
    if (remote.supported != true || !remote.ready || !pictureShown || width <= 0f || height <= 0f) {
        return
    }
    // Last focus point for the ring, and the zoom of a pinch in progress.
    var ring by remember { mutableStateOf<Offset?>(null) }
    var pinch by remember { mutableStateOf<Float?>(null) }
    val latest = rememberUpdatedState(remote)
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the camera state
    // and callback through these holders to get current values.
    val change = rememberUpdatedState(controls::change)
    // A different requested zoom invalidates a pending pinch factor.
    LaunchedEffect(remote.requested?.zoom) {
        pinch = null
    }
    Box(
        modifier = Modifier
            .size(width.dp, height.dp)
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { at -> ring = at; change.value(focusPayload(at, size = size, lock = false)) },
                    onLongPress = { at -> ring = at; change.value(focusPayload(at, size = size, lock = true)) },
                    onDoubleTap = { ring = null; change.value(CameraSettingsPayload(null, 0.5f, 0.5f, false)) },
                )
            }
            .pointerInput(Unit) {
                detectTransformGestures { _, _, zoomChange, _ ->
                    if (zoomChange == 1f) return@detectTransformGestures
                    val camera = latest.value
                    val applied = camera.applied
                    // A running pinch builds on its own last value instead of waiting for the
                    // camera to report it back. Otherwise it starts from the requested zoom, then
                    // the applied zoom, then 1. For example, a base of 2 with a zoomChange of 1.5
                    // asks for 3 before clamping.
                    val base = pinch ?: camera.requested?.zoom ?: applied?.zoom ?: 1f
                    val next = clampZoom(base * zoomChange, applied?.zoomMin, applied?.zoomMax)
                    pinch = next
                    change.value(CameraSettingsPayload(zoom = next))
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        ring?.let { FocusRing(it) }
    }
}
