package video.pose.core.interval

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import video.pose.core.util.Lock

class CameraCoordinator(
    internal val time: CameraTimeSource,
    private val settingsHistory: CameraSettingsHistory,
    internal val journal: CameraJournal,
    internal val safety: Lock,
) {

    private fun publishOpenDemand(
        snapshot: CameraSnapshot,
        executionId: Long,
        now: CameraInstant,
        fresh: Boolean,
    ): Boolean {
        val tied = snapshot.intervals.values.filter { it.status == IntervalStatus.ACCEPTED &&
            executionId in it.unreconciledExecutions }
        // Previews of this execution that are due now.
        val previews = snapshot.previews.values.filter { it.executionId == executionId && it.due(now) }
        // Only runs with no valid frame and no segment are left to gateRefusal; started runs count
        // toward other.
        val gated = tied.filter { it.firstValidFrameMs == null && it.segments.isEmpty() }
        // Demand the gates do not judge: a tied run that already has frames or segments, a live
        // preview, or a meeting publish that has not ended and is due.
        val other = tied.any { it.firstValidFrameMs != null || it.segments.isNotEmpty() } ||
            previews.any { it.state == PreviewLeaseState.LIVE } ||
            meetingPublishes.values.any { !it.ended && meetingDue(it, now, snapshot.state) }
        val gatedPreviews = previews.filter { it.state == PreviewLeaseState.OPENING }
        val next = OpenDemand(executionId, gated, other, gatedPreviews = gatedPreviews)
        while (true) {
            val old = openDemand.get()
            // A withdrawn demand for this execution is only replaced by a fresh one.
            if (!fresh && old != null && old.executionId == executionId && old.withdrawn) return false
            // A withdrawn demand about to be replaced is recorded first, so its withdrawal is not lost.
            if (old != null && old.withdrawn) recordWithdrawal(old.executionId)
            // On a lost race the loop re-reads and re-applies the rules above against the newer
            // demand.
            if (openDemand.compareAndSet(old, next)) return true
        }
    }

    /**
     * The fence re-evaluates openHolds on every call instead of capturing one answer.
     */
    private fun openFence(executionId: Long): () -> Boolean = { openHolds(executionId) }

    private fun openHolds(executionId: Long): Boolean {
        val withdrawal = withdrawals.get()
        // retiredThrough starts at 0, so executions numbered 0 or below always count as withdrawn.
        if (executionId <= withdrawal.retiredThrough || executionId in withdrawal.ids) return false
        while (true) {
            // No demand, or demand for another execution, leaves the opening in place.
            val current = openDemand.get() ?: return true
            if (current.executionId != executionId) return true
            if (current.withdrawn) {
                recordWithdrawal(executionId)
                return false
            }
            if (current.other) return true
            // A single run the gate still admits is enough to keep the opening.
            if (current.gated.any { gateRefusal(it) == null }) return true
            if (current.gatedPreviews.any { previewGateRefusal(it) == null }) return true
            // Every gated run and preview is refused: mark the demand withdrawn.
            if (openDemand.compareAndSet(
                    current, OpenDemand(executionId, current.gated, other = false, withdrawn = true, current.gatedPreviews),
                )
            ) {
                recordWithdrawal(executionId)
                return false
            }
        }
    }

    private suspend fun withdrawStart(executionId: Long) {
        // Cleared before the update so that a value left by an earlier call cannot trigger
        // retiredCommitted.
        retiring = null
        journal.update(CameraJournalScope.ACTIVE) { snapshot ->
            withdrawnStart(snapshot, executionId) to Unit
        }
        // Set by withdrawnStart when the update retired this execution.
        retiring?.let(::retiredCommitted)
    }

    private fun withdrawnStart(before: CameraSnapshot, executionId: Long): CameraSnapshot {
        val state = before.state
        // Any other execution or phase returns the same snapshot unchanged, and retiring stays
        // null.
        if (state.executionId != executionId || state.phase !in RETIRABLE) return before
        retiring = executionId
        val tied = before.intervals.values.filter { it.status == IntervalStatus.ACCEPTED &&
            executionId in it.unreconciledExecutions }
        // Unstarted tied intervals that a gate refuses, keyed to the gate's reason.
        val refused = tied.filter { it.firstValidFrameMs == null && it.segments.isEmpty() }
            .mapNotNull { interval -> gateRefusal(interval)?.let { interval.key to it } }.toMap()
        val activated = before.copy(
            state = state.copy(
                revision = state.revision + 1,
                phase = SensorPhase.IDLE,
                startRequest = null,
                stopRequest = null,
            ),
        )
        // When any refused interval fails, failFor bumps the revision again, so revision 5 becomes
        // 6 here and 7 after failing, and later ties are stamped 7.
        var next = revokeUnstarted(activated, refused, executionId)
        next = refusePreviews(next, time.now()) { lease -> lease.executionId == executionId }
        // The remaining tied intervals drop this execution from their ties and starts.
        tied.filterNot { it.key in refused }.forEach { interval ->
            val (ties, tied2) = tiesWithout(interval) { it == executionId }
            next = next.copy(intervals = next.intervals + (interval.key to interval.copy(
                starts = tied2, ties = ties, revision = next.state.revision,
            )))
        }
        return next
    }

    /** Fails the accepted intervals named in [reasons], each with its reason, under a new revision. */
    private fun failFor(snapshot: CameraSnapshot, reasons: Map<RunKey, String>): CameraSnapshot {
        // Keys that are missing or no longer ACCEPTED are skipped, so repeated or stale reasons
        // fail nothing twice.
        val failing = reasons.filterKeys { snapshot.intervals[it]?.status == IntervalStatus.ACCEPTED }
        if (failing.isEmpty()) return snapshot
        val revision = snapshot.state.revision + 1
        return snapshot.copy(
            state = snapshot.state.copy(revision = revision),
            intervals = snapshot.intervals + failing.map { (key, reason) ->
                key to snapshot.intervals.getValue(key).copy(
                    status = IntervalStatus.FAILED,
                    endReason = IntervalEndReason.CAPTURE_FAILURE,
                    capturing = false,
                    revision = revision,
                    detail = reason,
                )
            },
        )
    }

    private fun revokeUnstarted(
        snapshot: CameraSnapshot,
        reasons: Map<RunKey, String>,
        executionId: Long?,
    ): CameraSnapshot {
        val next = failFor(snapshot, reasons)
        // Intervals failed here that still list the execution as unreconciled drop it from their ties and starts.
        if (executionId == null || next === snapshot) return next
        var withdrawn = next
        reasons.keys.forEach { key ->
            val interval = withdrawn.intervals[key]
                ?.takeIf { it.status == IntervalStatus.FAILED && executionId in it.unreconciledExecutions }
                ?: return@forEach
            val (ties, starts) = tiesWithout(interval) { it == executionId }
            // The revision is left as failFor set it.
            withdrawn = withdrawn.copy(intervals = withdrawn.intervals + (key to interval.copy(
                starts = starts, ties = ties,
            )))
        }
        return withdrawn
    }

    internal val undurableStop: Boolean
        get() {
            safety.impl.lock()
            try {
                // A local copy allows the null check and the read of admitted to be made on one
                // value under the lock.
                val pendingLocalStop = pendingLocalStop
                return pendingLocalStop != null && pendingLocalStop.admitted
            } finally {
                safety.impl.unlock()
            }
        }

    internal suspend fun ensureSettings() {
        if (settings != null || settingsUnreadable) return
        try {
            settings = settingsHistory.latestAccepted()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After a failed read, later calls return at once without retrying.
            settingsUnreadable = true
        }
    }

    /**
     * The evidence is immutable and is replaced whole through the AtomicReference.
     */
    private class WithdrawalEvidence(val retiredThrough: Long, val ids: Set<Long>)

    companion object {
        // Phases from which a start can be withdrawn.
        private val RETIRABLE: Set<SensorPhase> = setOf(SensorPhase.START_REQUESTED, SensorPhase.STOP_REQUESTED)
    }

    internal var pendingLocalStop: PreparedCameraStop? = null
    // Latest open demand, replaced by compare-and-set.
    private val openDemand = AtomicReference<OpenDemand?>(null)
    // Executions at or below retiredThrough, and those in ids, are withdrawn.
    private val withdrawals = AtomicReference(WithdrawalEvidence(0L, emptySet()))
    // The execution retired by the running withdrawStart update, if any.
    private var retiring: Long? = null
    internal var settings: CameraSettings? = null
    internal var settingsUnreadable = false
    internal val meetingPublishes: LinkedHashMap<MeetingPublishKey, MeetingPublishLease> = linkedMapOf()
}
