package video.pose.app.ui

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.rider.RemoteViewfinderControls
import video.pose.app.rider.RiderControl
import video.pose.app.rider.RiderPreview
import video.pose.app.rider.RiderReplay
import video.pose.app.ui.home.HomeState
import video.pose.app.ui.home.ImmersiveBars
import video.pose.app.ui.home.RecordAction
import video.pose.app.ui.theme.DarkSurface
import video.pose.core.projection.RiderViewPhase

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
    val control by narrow(controlState, ::remoteControlFacts)
    val shownState = replay.view.collectAsStateWithLifecycle()
    val shown by narrow(shownState, ::shownReplay)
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
