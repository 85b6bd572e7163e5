package video.pose.core.interval

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import video.pose.core.replication.MergeResult
import video.pose.core.replication.StateDelivery
import video.pose.core.replication.StateObject
import video.pose.core.target.TargetSelection

/**
 * Turns interval begin and end plans into delivery intents and runs each batch as one job in the
 * given scope.
 */
class RiderIntervalDispatcher(
    private val riderDeviceId: String,
    private val service: RiderPlanService,
    private val scope: CoroutineScope,
    private val local: LocalPeerSessions,
    private val inProcess: IntervalCommandIngress?,
    val outbox: RiderBackendOutbox,
    private val ledger: RiderDeliveryLedger,
    private val merge: suspend (StateObject, StateDelivery) -> MergeResult,
    private val sessions: RiderSessionService? = null,
    private val cameraResult: suspend (RiderDeliveryIntent) -> StateObject = { intent -> intent.state },
    private val onCommitted: () -> Unit = {},
    private val offerable: (video.pose.core.interval.BeginInterval) -> Boolean = { true },
) {
    private var localRound = 0L
    private var localTurn = 0L
    private var localWalked = false
    private val localRecovery = Mutex()
    private var localBeforeOrdinal = Long.MAX_VALUE
    private val localWaiting = LinkedHashMap<Pair<IntervalCommandKey, String>, Waiting>()
    private val localRefused = LinkedHashSet<Pair<IntervalCommandKey, String>>()

    fun dispatch(
        intents: List<RiderDeliveryIntent>,
        localDone: CompletableDeferred<Unit>? = null,
    ): Job {
        // The ledger write and delivery happen in the launched job, so this returns before the
        // intents are recorded.
        val job = scope.launch {
            // Record the intents before any send.
            ledger.recordIntent(intents)
            // Listener failures are ignored.
            try {
                onCommitted()
            } catch (_: Exception) {
            }
            // A supervisor scope keeps one failed delivery child from cancelling its siblings.
            supervisorScope { dispatchIntervalJob(intents, localDone, this@RiderIntervalDispatcher) }
        }
        // Complete localDone however the job ends.
        if (localDone != null) job.invokeOnCompletion { localDone.complete(Unit) }
        return job
    }

    // ── begin ──────────────────────────────────────────────────────────────────────────────

    suspend fun begin(
        sessionId: String,
        runId: String,
        targets: Set<String>,
        cameraRevisionsSeen: Map<String, Long>,
        countdownSeconds: Int,
        maxDurationSeconds: Int,
        targetSelection: TargetSelection? = null,
        meetingId: String? = null,
        localDone: CompletableDeferred<Unit>? = null,
        captureSource: String? = null,
    ): BeginResult {
        // Limits are checked before the service call, so a refused begin creates no plan and sends
        // nothing.
        RiderPlanLimits.violation(sessionId, runId, riderDeviceId, targets)?.let {
            return BeginResult.Refused(it)
        }
        val result = service.create(
            sessionId,
            runId,
            targets,
            cameraRevisionsSeen,
            countdownSeconds,
            maxDurationSeconds,
            targetSelection,
            meetingId,
            captureSource,
        )
        val record = when (result) {
            is CreatePlanResult.Created -> result.record
            is CreatePlanResult.ExistingActive -> result.record
            is CreatePlanResult.ClockRecoveryNeeded -> {
                // Nothing is delivered while the clock needs recovery.
                localDone?.complete(Unit)
                // No job is returned, so callers must handle a null job.
                return BeginResult.Planned(result, null)
            }
        }
        // An already active plan gets its begin intents sent again, just like a new one.
        return BeginResult.Planned(result, dispatch(beginIntents(record), localDone))
    }

    suspend fun end(
        key: RunKey,
        localDone: CompletableDeferred<Unit>? = null,
        persistDelivery: Boolean = false,
    ): Pair<RiderPlanRecord, Job> {
        val record = service.end(key)
        val intents = endIntents(record)
        // Recording here puts the intents in the ledger before this returns, not only once the
        // launched job starts.
        if (persistDelivery) ledger.recordIntent(intents)
        return record to dispatch(intents, localDone)
    }

    // The turn can change after creation. Row and command are fixed.
    internal class Waiting(
        val row: RiderDeliveryRow,
        val command: IntervalCommand,
        var turn: Long = 0L,
    )

    companion object {
        const val LOCAL_SAFETY_ROWS = 128
        private const val REFUSED_MEMORY = 1024
        const val WITHDRAWN = "access_withdrawn"
        const val WITHDRAWN_STATUS = 0
    }
}
