package video.pose.app.control

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.PoseBattery
import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CameraPendingReconciler
import video.pose.core.interval.RiderBackendOutbox
import video.pose.core.interval.RiderDeliveryIntent
import video.pose.core.interval.RiderDeliveryLedger
import video.pose.core.interval.RiderIntervalDispatcher
import video.pose.core.interval.RtmV2Sender
import video.pose.core.replication.StateObject
import video.pose.core.replication.StateObjectKey
import video.pose.core.replication.StateReplicator

class ControlSync(
    private val nowMs: () -> Long,
) {
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    /** Foreground wiring for the interval dispatcher and the camera link. */
    class Foreground(
        val deviceId: String,
        val local: suspend (() -> Boolean) -> RiderIntervalDispatcher.LocalQuantum,
        val rtm: RtmV2Sender?,
        val rtmConnected: () -> Boolean,
        val offerable: (BeginInterval) -> Boolean,
        val mayReceiveCommands: () -> Boolean,
        val pending: suspend (Long) -> CameraPendingReconciler.Report,
        val repairTime: suspend () -> Unit,
    )

    /** Backoff state of a retried operation. */
    private class Gate(
        var backoffMs: Long = 0L,
        var notBefore: Long = Long.MIN_VALUE,
    )

    /** Hooks for replicating state objects. */
    class Objects(
        val pending: suspend (StateObjectKey, Int) -> List<StateObject>,
        val publishing: () -> Set<StateObjectKey>,
        val receipts: suspend () -> List<StateObject>,
        val push: suspend (StateObject) -> StateReplicator.PushResult,
        val walk: suspend () -> Int,
    )

    /** Delivery of dispatcher issuance rows and camera results. */
    class Rows(
        val ledger: RiderDeliveryLedger,
        val cameraResult: suspend (RiderDeliveryIntent) -> StateObject,
        val submit: suspend (RiderDeliveryIntent) -> RiderBackendOutbox.Outcome,
    )

    /**
     * One lane. Each delivery can wake it, but all of them wait behind the same backoff
     * decision.
     */
    private inner class Runner(
        val lane: Lane,
        val initialMs: Long,
        val maxMs: Long,
        /** Whether the lane's backoff is jittered. */
        val jittered: Boolean,
        val quantum: suspend () -> LaneOutcome,
    ) {
        private var backoffMs = 0L

        /** Marks the lane's next run as urgent. */
        @Volatile var urgent: Boolean = false

        // Conflated, so any number of kicks during a run leave a single pending wake.
        val wake = Channel<Unit>(Channel.CONFLATED)
        // The flags keep what each kick asked for, which the conflated channel would otherwise
        // merge away.
        private val kicked = AtomicBoolean(false)
        private val early = AtomicBoolean(false)
        private val immediate = AtomicBoolean(false)

        /**
         * Wake the lane. [beforeBackoff] lets it run before its backoff ends, [now]
         * asks for an immediate run.
         */
        fun kick(beforeBackoff: Boolean, now: Boolean = false) {
            // Publish each intent before sending on the channel, so the woken lane
            // sees the flags.
            if (now) immediate.set(true)
            if (beforeBackoff) early.set(true)
            kicked.set(true)
            wake.trySend(Unit)
        }

        /** Serializes calls to [once]. */
        private val gate = Mutex()

        /** Runs one quantum under the gate and records its outcome in the lane's state. */
        suspend fun once(work: suspend () -> LaneOutcome): LaneOutcome = gate.withLock {
            val key = lane.name.lowercase()
            // Counted before the work runs, so failed quanta are counted too.
            PoseBattery.count("sync.$key")
            val outcome = try {
                work()
            } catch (failure: CancellationException) {
                // Cancellation is rethrown rather than recorded, so a cancelled lane stops instead
                // of reporting a Failed outcome.
                throw failure
            } catch (failure: Exception) {
                // The reason is capped at 80 characters and falls back to the exception's class
                // name when there is no message.
                LaneOutcome.Failed(failure.message?.take(80) ?: failure.javaClass.simpleName)
            }
            // The time is read after the work, so it marks when the quantum finished.
            val at = nowMs()
            // update may rerun this lambda under contention, and it replaces only this lane's
            // entry.
            _state.update { state ->
                val updated = when (outcome) {
                    // getValue requires this lane to already have an entry. Continue and Failed
                    // keep the lane's other fields, while Attention, Unanswered and Idle replace
                    // the whole entry.
                    LaneOutcome.Continue -> state.lanes.getValue(lane).copy(at, null)
                    is LaneOutcome.Failed -> state.lanes.getValue(lane).copy(lastError = outcome.reason)
                    is LaneOutcome.Attention -> LaneState(at, null, outcome.what)
                    is LaneOutcome.Unanswered -> LaneState(at, null, outcome.what)
                    LaneOutcome.Idle -> LaneState(at)
                }
                state.copy(lanes = state.lanes + (lane to updated))
            }
            outcome
        }
    }
}
