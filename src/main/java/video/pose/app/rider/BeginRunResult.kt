/*
 * Begins a run through the control's dispatcher, forwarding the current session id and the stored
 * run id, targets, seen map, countdown and capture source.
 */
package video.pose.app.rider

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

import video.pose.core.interval.RiderIntervalDispatcher
import video.pose.core.interval.RiderSessionRecord

private class BeginRunResult(
    private val control: RiderControl,
    private val current: RiderSessionRecord,
    private val runId: String,
    private val targets: Set<String>,
    private val seen: Map<String, Long>,
    private val countdown: Int,
    private val local: CompletableDeferred<Unit>,
    private val captureSource: String,
) {
    /**
     * The maximum duration is minted from the targets on every call, and the local deferred is
     * passed as willPlayGoAwayShot.
     */
    suspend operator fun invoke(scope: CoroutineScope): RiderIntervalDispatcher.BeginResult =
        control.dispatcher.begin(
            current.sessionId,
            runId,
            targets,
            seen,
            countdown,
            control.mintedMaxDuration(targets),
            null,
            willPlayGoAwayShot = local,
            captureSource = captureSource,
        )
}
