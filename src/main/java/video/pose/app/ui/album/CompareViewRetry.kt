/*
 * When auto-fetch is on and the compare view is in the FAILED phase, waits a retry delay sized by
 * the current attempt. It then increments the attempt counter if the same controller is still
 * live.
 */
package video.pose.app.ui.album

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

import video.pose.app.ui.album.compare.CompareGroupController
import video.pose.app.ui.album.compare.ComparePhase
import video.pose.app.ui.album.compare.CompareView

private class CompareViewRetry(
    private val autoFetch: Boolean,
    private val controller: CompareGroupController,
    private val controllerNow: State<CompareGroupController>,
    private val stoppedNow: State<Boolean>,
    private val admittedNowLive: State<() -> Boolean>,
    private val viewDelegate: State<CompareView>,
    private val attemptDelegate: MutableIntState,
) {
    suspend operator fun invoke() {
        // Any other phase returns at once without waiting.
        if (!autoFetch || viewDelegate.value.phase != ComparePhase.FAILED) return
        delay(compareRetryDelayMs(attemptDelegate.intValue))
        // Checked after the delay, so changes during the wait cancel the increment.
        if (
            controllerNow.value === controller &&
            !stoppedNow.value &&
            admittedNowLive.value.invoke()
        ) {
            attemptDelegate.intValue = attemptDelegate.intValue + 1
        }
    }
}
