package video.pose.app.media

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import video.pose.app.interval.PoseV2Database
import video.pose.app.interval.RoomCameraJournal
import video.pose.core.interval.CameraJournalScope
import video.pose.core.interval.CommittedStateSink
import video.pose.core.interval.ReplicatingCameraJournal
import video.pose.core.interval.SegmentSettlement
import video.pose.core.media.MediaDiagnostics

/**
 * Drives [SegmentSettlement] from its own loop.
 *
 * Tails come from [RoomStreamTails]; the journal replicates committed state to
 * the given sink. A pass runs after every prompt from [executionFinished]; a pass
 * that asks for a retry, or fails, is run again after a backoff that doubles from
 * [retryMinMs] up to [retryMaxMs], or earlier if a prompt arrives.
 */
class SegmentSettler internal constructor(
    db: PoseV2Database,
    cameraId: String,
    mediaRoot: File,
    committed: CommittedStateSink,
    private val scope: CoroutineScope,
    earlierThrough: Long,
    durability: SourceDurability? = null,
    private val diagnostics: MediaDiagnostics = MediaDiagnostics.NONE,
    /** Lower and upper bounds of the retry backoff. */
    private val retryMinMs: Long = RETRY_MIN_MS,
    private val retryMaxMs: Long = RETRY_MAX_MS,
) {
    private val tails = RoomStreamTails(db, cameraId, mediaRoot, durability, earlierThrough)
    private val journal =
        ReplicatingCameraJournal(RoomCameraJournal(db, cameraId), cameraId, committed)
    private val settlement = SegmentSettlement(journal, tails)
    private var started = false

    /** Conflated wake-up signal for the loop; [executionFinished] sends to it. */
    private val prompts = Channel<Unit>(Channel.CONFLATED)

    /**
     * Starts the settlement loop once; later calls do nothing. After a settled
     * pass the loop waits for a prompt. After a pass that asks for a retry, or
     * that fails (the failure is reported to [diagnostics]), it waits for a
     * prompt at most the current backoff, then doubles the backoff.
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        scope.launch {
            var retryDelayMs = retryMinMs
            while (true) {
                val mayRetry = try {
                    settlement.pass().retry
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope ends the loop instead
                    // of being reported as a failure and retried.
                    throw e
                } catch (e: Exception) {
                    diagnostics.event(
                        "",
                        "segment_settle_failed",
                        mapOf("error" to (e.message ?: e::class.java.simpleName)),
                    )
                    // A failed pass is treated like a pass that asks for a retry.
                    true
                }
                if (mayRetry) {
                    // A prompt ends the wait early; on timeout the result is null and the loop
                    // simply runs again.
                    withTimeoutOrNull(retryDelayMs) { prompts.receive() }
                    // With the defaults the waits are 2000, 4000, 8000, 16000, 32000, then 60000
                    // ms from then on.
                    retryDelayMs = min(retryMaxMs, 2 * retryDelayMs)
                } else {
                    // A settled pass resets the backoff, so the next retry series starts from the
                    // minimum again.
                    retryDelayMs = retryMinMs
                    prompts.receive()
                }
            }
        }
    }

    /** Records a finished execution in the tails and wakes the settlement loop. */
    fun executionFinished(executionId: Long) {
        // The execution is recorded in the tails before the prompt, so the pass it wakes already
        // sees it.
        tails.executionFinished(executionId)
        // On a conflated channel trySend never suspends, and many prompts collapse into one; a
        // prompt sent during a pass makes the loop run another pass right after.
        prompts.trySend(Unit)
    }

    /** Runs one settlement pass now. */
    suspend fun settleNow(): SegmentSettlement.Pass = settlement.pass()

    companion object {
        /** Reads the camera's committed state and returns its execution id. */
        internal suspend fun executionHighWater(db: PoseV2Database, cameraId: String): Long =
            RoomCameraJournal(db, cameraId).read(CameraJournalScope.STATE)
                .state.executionId

        /** Default bounds of the retry backoff. */
        const val RETRY_MIN_MS: Long = 2_000

        const val RETRY_MAX_MS: Long = 60_000
    }
}
