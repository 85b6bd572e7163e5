package video.pose.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.theme.Pose
import video.pose.core.protocol.CameraSettingsPayload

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
