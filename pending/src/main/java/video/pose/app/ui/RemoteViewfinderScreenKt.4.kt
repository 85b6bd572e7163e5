package video.pose.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import video.pose.app.rider.RiderControl
import video.pose.app.ui.home.Face
import video.pose.app.ui.home.HomeState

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
