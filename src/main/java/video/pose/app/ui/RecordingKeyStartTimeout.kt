package video.pose.app.ui

import android.os.SystemClock
import androidx.compose.runtime.State
import kotlinx.coroutines.withTimeoutOrNull
import video.pose.app.AppGraph
import video.pose.app.rider.RiderControl

/**
 * Waits until the recording-key deadline for a ready view with the same press count, and replays
 * the key handler if the rider still shows that view. The key start is settled however this ends.
 */
internal suspend fun recordingKeyStartTimeout(
    graph: AppGraph,
    currentKeyHandler: State<(Boolean, Boolean, RecordingKeyAction?) -> Boolean>,
    keyStart: State<Long?>,
    recordingView: State<RiderControl.View>,
) {
    // A null start means no key press is pending; returning before the try also skips the settle
    // call.
    val deadline = keyStart.value ?: return
    val expectedPresses = recordingView.value.presses
    try {
        val installed =
            withTimeoutOrNull(deadline - SystemClock.elapsedRealtime()) {
                readyFirstView(recordingView, expectedPresses)
            }
        if (installed?.presses != expectedPresses) return
        // The rider may have moved on while waiting, so the key is replayed only if it still shows
        // the same press count.
        val presses = graph.rider.value?.view?.value?.presses ?: return
        if (presses != expectedPresses) return
        currentKeyHandler.value(true, false, null)
    } finally {
        // The start is settled on replay, timeout, early return or cancellation alike.
        graph.recordingKeyStartSettled(deadline)
    }
}
