package video.pose.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.FlashlightOff
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.GridOn
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import video.pose.app.camera.CaptureController
import video.pose.app.ui.home.FLIP_ABOVE_SHUTTER
import video.pose.app.ui.home.FLIP_BOTTOM
import video.pose.app.ui.home.FLIP_END
import video.pose.app.ui.home.Face
import video.pose.app.ui.home.LocalHudFacts
import video.pose.app.ui.home.LocalRecordChrome
import video.pose.app.ui.home.RecordModeCopy
import video.pose.app.ui.home.SIDE_START
import video.pose.app.ui.home.SIDE_ZOOM_BOTTOM
import video.pose.app.ui.home.StopThisCameraPill
import video.pose.app.ui.home.ZOOM_BOTTOM
import video.pose.app.ui.home.localStageInsets
import video.pose.app.ui.theme.DarkSurface
import video.pose.app.ui.theme.Pose
import video.pose.core.protocol.CameraSettingsPayload

/** How long the opening slate waits before it offers a retry. */
const val OPENING_RETRY_MS = 5_000L

/** The live local camera preview with its capture chrome, painted on a dark surface. */
@Composable
fun LocalCameraPicture(
    owner: CaptureController,
    hud: LocalHudFacts,
    grid: Boolean,
    onGrid: (Boolean) -> Unit,
    local: Face.ThisCamera?,
    onStopThisCamera: () -> Unit,
    levelSource: LevelSource = rememberLevelSource(),
    /** Called with the new facing after a successful camera flip. */
    onFacing: (Boolean) -> Unit = {},
    /** Optional quality line painted in the top-end corner. Null = no line. */
    recordingQuality: String? = null,
) {
    // This caller's own viewfinder handle, opened for as long as the owner stays the same.
    var mine by remember(owner) { mutableStateOf<CaptureController.ViewfinderHandle?>(null) }
    // Opened when this composable enters or the owner changes; the handle held at that point is
    // closed on leave.
    DisposableEffect(owner) {
        mine = owner.openViewfinder()
        onDispose { mine?.let { owner.closeViewfinder(it) } }
    }
    // Local tap-to-focus mark. Each tap gets a fresh sequence number, so a repeated
    // tap at the same point is still a new mark.
    var focus by remember { mutableStateOf<FocusMark?>(null) }
    // Bumped before the mark is built, so two taps at the same point give marks that differ.
    var focusTapSeq by remember { mutableLongStateOf(0L) }

    // Re-check the camera facing whenever the busy state or the reported facing
    // changes, but never while the camera is busy.
    val applied by owner.viewfinder.collectAsStateWithLifecycle()
    // Keyed on the reported facing too, so a facing change seen while idle is re-checked.
    LaunchedEffect(hud.cameraBusy, applied.applied?.front) {
        if (!hud.cameraBusy) {
            owner.refreshFacing()
        }
    }

    // The viewfinder stopped without a handle: once the screen is started again,
    // reopen it, unless the handle changed or the viewfinder came back meanwhile.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val stoppedHere = applied.phase == CaptureController.ViewfinderPhase.STOPPED && applied.handle == null
    // Keyed on the handle and the stopped flag, so a retry that swaps the handle, or a restart,
    // cancels a pending reopen.
    LaunchedEffect(owner, mine, stoppedHere) {
        val taken = mine
        if (stoppedHere && taken != null) {
            // Suspends until the screen is at least STARTED; if it already is, this returns at
            // once.
            lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.STARTED) }
            // Re-read the live value: the composed state may be stale after the suspension above.
            val now = owner.viewfinder.value
            // If mine no longer equals taken, a retry or another reopen already set a handle, and
            // opening here would take a second one.
            if (mine === taken && now.phase == CaptureController.ViewfinderPhase.STOPPED && now.handle == null) {
                mine = owner.openViewfinder()
            }
        }
    }
    DarkSurface {
        // A successful flip clears the focus mark and reports the new facing; a refused one
        // changes neither.
        ViewfinderSurface(
            owner,
            onFocus = { p, lockAfter -> focusTapSeq += 1; focus = FocusMark(p, lockAfter, focusTapSeq) },
        ) { ui ->
            LocalCameraChrome(
                ui.state, ui.live, ui.apply, hud, grid, onGrid, focus,
                local, onStopThisCamera,
                onRetry = { mine = owner.openViewfinder() },
                levelSource = levelSource,
                onFlip = { val next = !owner.frontCamera; owner.setFrontCamera(next).also { ok -> if (ok) { focus = null; onFacing(next) } } },
                recordingQuality = recordingQuality,
            )
        }
    }
}

/** The capture chrome drawn over the local viewfinder: the slates, grid, focus square,
 *  zoom, flip, torch and full-screen controls. */
@Composable fun BoxScope.LocalCameraChrome(
    state: CaptureController.ViewfinderState, live: Boolean,
    apply: (CameraSettingsPayload) -> Unit,
    hud: LocalHudFacts, grid: Boolean, onGrid: (Boolean) -> Unit,
    focus: FocusMark?,
    local: Face.ThisCamera?, onStopThisCamera: () -> Unit,
    onRetry: () -> Unit,
    levelSource: LevelSource,
    onFlip: () -> Boolean = { false },
    recordingQuality: String? = null,
) {
    val phase = state.phase
    val full = hud.fullScreen
    val inset = localStageInsets(full)
    // Counter rather than flag: each refused flip bumps it, so the note's timer restarts even if
    // the note is already showing.
    var busyMessage by remember { mutableStateOf(0) }
    // The HUD controls are live only while the viewfinder actually streams.
    val hudLive = live && phase != CaptureController.ViewfinderPhase.WAITING_FOR_RECORDING &&
        phase != CaptureController.ViewfinderPhase.FAILED &&
        phase != CaptureController.ViewfinderPhase.STOPPED

    // Branch order matters: waiting first, then failed or stopped, then the opening spinner; the
    // live chrome draws only when none of these holds.
    if (phase == CaptureController.ViewfinderPhase.WAITING_FOR_RECORDING) {
        // Waiting for recording: nothing paints, the slate says so.
        Column(
            Modifier.align(Alignment.Center).padding(20.dp).widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PictureLine(RecordModeCopy.waitingForRecording())
            // The stop pill shows only when local is null.
            if (local == null) StopThisCameraPill(onStopThisCamera)
        }
    } else if (phase == CaptureController.ViewfinderPhase.FAILED || phase == CaptureController.ViewfinderPhase.STOPPED) {
        Column(
            Modifier.align(Alignment.Center).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A reported failure text wins over the generic message.
            PictureLine(state.failure ?: RecordModeCopy.cameraUnavailable())
            GhostButton(
                RecordModeCopy.tryAgain(),
                onRetry,
                Modifier.heightIn(min = 56.dp),
            )
        }
    } else if (!live) {
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            CircularProgressIndicator(
                Modifier.size(24.dp),
                color = Pose.onVideo, strokeWidth = 2.dp,
            )
            PictureLine(RecordModeCopy.openingCamera())
            // A fresh handle or phase restarts the slow timer.
            val openAttempt = state.handle
            // Keyed like the effect below, so each new open attempt or phase starts with the retry
            // button hidden until its own 5 s pass.
            var slow by remember(openAttempt, phase) { mutableStateOf(false) }
            LaunchedEffect(openAttempt, phase) { delay(OPENING_RETRY_MS); slow = true }
            if (slow) {
                GhostButton(
                    RecordModeCopy.tryAgain(),
                    onRetry,
                    Modifier.heightIn(min = 56.dp),
                )
            }
        }
    } else {
    if (grid) {
        // The grid follows the painted picture rect from pictureRect, not the whole box.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            GridOverlay(
                pictureRect(state.width, state.height, state.rotation, with(density) { maxWidth.toPx() }, with(density) { maxHeight.toPx() }),
                bands = true, levelSource = levelSource,
            )
        }
    }
    FocusSquare(focus, state.applied, apply)

    // Brief note after a refused camera flip.
    if (busyMessage > 0) {
        // Keyed on the counter: a second refusal within 2 s restarts the wait, and leaving the
        // live branch cancels it.
        LaunchedEffect(busyMessage) { delay(2_000); busyMessage = 0 }
        Text(
            RecordModeCopy.cameraBusy(), color = Pose.onVideo,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.align(Alignment.Center)
                .clip(RoundedCornerShape(8.dp)).videoPlate(RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }

    hud.countdown?.let { secs ->
        CountdownDigits(secs, Modifier.align(Alignment.Center))
    }

    // Zoom chips sit at the bottom of the painted picture and take its width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val pic = pictureRect(state.width, state.height, state.rotation, with(density) { maxWidth.toPx() }, with(density) { maxHeight.toPx() })
        // Picture width in px turned back into dp, so the chips span the picture, not the screen.
        val stripWidth = with(density) { (pic.right - pic.left).toDp() }
        // live is passed as true because this branch is reached only while live.
        ZoomChips(
            state.applied, available = true, onSelect = apply,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = inset.bottom + if (hud.side) SIDE_ZOOM_BOTTOM else ZOOM_BOTTOM),
            stripWidth = stripWidth,
        )
    }

    // Camera flip, only when a front camera exists and the camera is not busy.
    // A refused flip shows the busy note.
    if (state.applied?.hasFront == true && !hud.cameraBusy) {
        val flip = Modifier.padding(end = inset.end + FLIP_END)
        HudChip(
            Icons.Rounded.Cameraswitch, RecordModeCopy.flip(),
            { if (!onFlip()) busyMessage += 1 },
            modifier = if (hud.side) Modifier.align(Alignment.CenterEnd).then(flip)
                .offset(y = -FLIP_ABOVE_SHUTTER)
            else Modifier.align(Alignment.BottomEnd).then(flip).padding(bottom = inset.bottom + FLIP_BOTTOM),
        )
    }
    }

    // Outside the phase branches, so the quality line shows in every phase.
    if (recordingQuality != null) Text(
        text = recordingQuality, color = Pose.onVideo,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.align(Alignment.TopEnd)
            .padding(end = inset.end + 8.dp, top = inset.top + 8.dp)
            .videoPlate(RoundedCornerShape(16.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
    // Recording timer with the exposure lock pill under it, centered at the top.
    Column(
        Modifier.align(Alignment.TopCenter).padding(top = inset.top + if (hud.side) 8.dp else 56.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RecordingTimer(hud)
        // The timer always shows; the lock pill only while the HUD is live.
        if (hudLive) LockPill(state.applied)
    }
    // The chip row: side layout parks it at the top-start corner, otherwise top-center.
    val chrome = LocalRecordChrome.current
    // Side layout: start = inset.start + SIDE_START − 4dp, top = inset.top + 56dp (4 + 48 + 4).
    val chipsPad = if (hud.side) Modifier.align(Alignment.TopStart)
        .padding(start = inset.start + SIDE_START - 4.dp, top = inset.top + 4.dp + 48.dp + 4.dp)
    else Modifier.align(Alignment.TopCenter)
        .padding(top = inset.top + 4.dp)
    // The full-screen chip stays while waiting for recording if already full, so the user can
    // still leave full screen.
    Row(chipsPad) {
        // Torch toggle, only where the camera reports one.
        if (hudLive && state.applied?.torchAvailable == true) {
            // The == true check above makes applied non-null here, and the torch reads as on only
            // when it is exactly true.
            val torchOn = state.applied.torch == true
            HudChip(
                if (torchOn) Icons.Rounded.FlashlightOn else Icons.Rounded.FlashlightOff,
                RecordModeCopy.torch(),
                { apply(CameraSettingsPayload(torch = !torchOn)) },
                selected = torchOn,
            )
        }
        // Grid toggle.
        if (hudLive) HudChip(
            Icons.Rounded.GridOn, RecordModeCopy.grid(),
            { onGrid(!grid) }, selected = grid,
        )
        // Full-screen toggle, only with a record chrome around.
        if (chrome != null && (phase != CaptureController.ViewfinderPhase.WAITING_FOR_RECORDING || full)) HudChip(
            if (full) Icons.Rounded.CloseFullscreen else Icons.Rounded.OpenInFull,
            if (full) RecordModeCopy.exitFullScreen() else RecordModeCopy.fullScreen(),
            { chrome.fullScreen = !full },
        )
    }
}

/**
 * One centered line of slate text across the full width.
 */
@Composable private fun PictureLine(text: String) {
    Text(
        text, color = Pose.onVideo, style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
    )
}
