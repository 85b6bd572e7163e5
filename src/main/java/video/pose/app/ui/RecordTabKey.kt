package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import video.pose.app.AppGraph
import video.pose.app.rider.RiderControl

/**
 * The recording key while the Record tab is shown: MainActivity's window keys hand each press to this
 * handler. The key presses the shown mode's REC or STOP as the page's buttons do; with no run to begin it
 * opens the rider's session as the background key does, and the press is replayed once the run can begin
 * (until the key start's deadline). Over a dialog the key only ends. Leaving the tab lets the key go.
 */
@Composable
internal fun RecordTabKey(
    graph: AppGraph,
    recordModes: RecordModeHost,
    rider: RiderControl?,
    self: String?,
    onRecordingKey: (RecordingKeyHandler?) -> Unit,
) {
    val emptyView = remember { MutableStateFlow(RiderControl.View()) }
    val recordingView = (rider?.view ?: emptyView).collectAsStateWithLifecycle()
    val keyStart = graph.recordingKeyStart.collectAsStateWithLifecycle()
    val currentRider = rememberUpdatedState(rider)
    // Replay, end only, the action asked for (null: the view's).
    val key = rememberUpdatedState<(Boolean, Boolean, RecordingKeyAction?) -> Boolean> { replay, endOnly, only ->
        recordTabKey(graph, recordModes, rider, self, replay, endOnly, only)
    }
    LaunchedEffect(keyStart.value) { recordingKeyStartTimeout(graph, key, keyStart, recordingView) }
    val handler = remember {
        RecordingKeyHandler(
            admits = { endOnly -> keyAdmits(currentRider, endOnly) },
            stop = { _ -> currentRider.value?.takeIf { keyAdmits(currentRider, true) != null }?.let { recordModes.end(it); true } },
            press = { endOnly, only -> key.value(false, endOnly, only) },
        )
    }
    DisposableEffect(handler) {
        onRecordingKey(handler)
        RecordingKeyDisposer { onRecordingKey(null) }
    }
}

/** What a press would do now: END while the run can be ended, else BEGIN while one can begin or be opened. */
private fun keyAdmits(rider: State<RiderControl?>, endOnly: Boolean): RecordingKeyAction? {
    val view = rider.value?.view?.value ?: return null
    val action = recordingKeyAction(view) ?: RecordingKeyAction.BEGIN.takeIf { view.canOpen }
    return action?.takeIf { !endOnly || it == RecordingKeyAction.END }
}

private fun recordTabKey(
    graph: AppGraph,
    recordModes: RecordModeHost,
    rider: RiderControl?,
    self: String?,
    replay: Boolean,
    endOnly: Boolean,
    only: RecordingKeyAction?,
): Boolean {
    val view = rider?.view?.value ?: return false
    val action = only ?: recordingKeyAction(view)
    return when {
        action == RecordingKeyAction.END -> { recordModes.end(rider); true }
        endOnly -> false
        // The screen source in On this device records here; otherwise the key is REC.
        action == RecordingKeyAction.BEGIN && view.canBegin ->
            recordModes.screenKey(rider, self) || true.also { recordModes.recordCamera(rider) }
        // A replayed press doesn't open again.
        else -> !replay && graph.openForRecordingKey()
    }
}
