package video.pose.core.interval

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import video.pose.core.media.ReceiverCapabilities

public class CameraCoordinator(
    startGate: ((IntervalExecution) -> String?)? = null,
    previewStartGate: ((PreviewLease) -> String?)? = null,
    executionAdmission: CameraExecutionAdmission? = null,
) {
    internal var executionMembership: ExecutionMembership? = null
    internal val executionAdmission: CameraExecutionAdmission? = executionAdmission
    private val receivers = HashMap<String, ReceiverCapabilities?>()
    private val startGate: ((IntervalExecution) -> String?)? = startGate
    private val previewStartGate: ((PreviewLease) -> String?)? = previewStartGate

    /** The execution membership as one pass decides it, before it is stored. */
    private inner class Staged {
        var membership: ExecutionMembership? = null

        /**
         * Starts each pass from the stored membership; the pass then narrows or extends this copy.
         */
        fun reset() {
            membership = executionMembership
        }
    }

    /**
     * Immutable, so one compare-and-set swaps retiredThrough and ids together and readers never
     * see one updated without the other.
     */
    private class WithdrawalEvidence(val retiredThrough: Long, val ids: Set<Long>)

    /**
     * Evaluates one execution request; with no policy configured every request is
     * admitted. A policy answering Admitted while the capture plan is missing is
     * turned into an unavailable answer.
     */
    internal fun verdict(request: CameraExecutionAdmissionRequest): CameraExecutionAdmissionResult {
        val policy = executionAdmission
            ?: return CameraExecutionAdmissionResult.Admitted
        /**
         * An incomplete scope is answered before the policy is consulted, so the policy only ever
         * sees complete requests.
         */
        if (!request.scopeComplete) {
            return CameraExecutionAdmissionResult.Unavailable("execution_demand_scope_unavailable")
        }
        /**
         * Any exception from the policy becomes an unavailable answer rather than escaping.
         */
        val answer = try {
            policy.evaluate(request)
        } catch (ignored: Exception) {
            CameraExecutionAdmissionResult.Unavailable("execution_admission_unavailable")
        }
        /**
         * A policy answer without a capture plan cannot be acted on, so Admitted is downgraded
         * here.
         */
        return if (answer == CameraExecutionAdmissionResult.Admitted && request.selection == null)
            CameraExecutionAdmissionResult.Unavailable("capture_plan_unavailable")
        else answer
    }

    /**
     * The receiver an open command carried, when that command was accepted. A
     * refused open has nothing to join.
     */
    private fun openReceiver(commands: Map<IntervalCommandKey, CommandRecord>, sessionId: String): ReceiverCapabilities? {
        // Only an accepted OpenSession matches; a refused open for the same session is skipped.
        val match = commands.values.firstOrNull { record ->
            val command = record.command
            command is OpenSession
                && command.sessionId == sessionId
                && record.result.disposition == CommandDisposition.ACCEPTED
        }
        return (match?.command as? OpenSession)?.receiver
    }

    /**
     * Whether an accepted interval, mapped to the current boot, is inside its demand
     * window: from the moment its demand opens until its desired end plus the
     * boundary uncertainty.
     */
    private fun canExecute(interval: IntervalExecution, now: CameraInstant): Boolean =
        interval.status == IntervalStatus.ACCEPTED
            && interval.mappedBootId == now.bootId
            && !interval.timeMappingPending
            && interval.desiredEndMs != null
            && interval.boundaryUncertaintyMs != null
            && (demandOpensAtMs(interval)?.let { now.elapsedMs >= it } ?: false)
            && now.elapsedMs < checkedAdd(interval.desiredEndMs!!, interval.boundaryUncertaintyMs!!)

    /** Asks admission for each candidate joining the current execution; returns the reason for each refused one. */
    private fun admitJoins(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        candidates: List<IntervalExecution>,
        staged: Staged,
    ): Map<RunKey, String> {
        // With no admission policy, every candidate joins and none is refused.
        if (executionAdmission == null) return emptyMap()
        // The staged membership of this execution, narrowed to members still
        // accepted and previews still due.
        val current = staged.membership
            ?.takeIf { it.executionId == snapshot.state.executionId }
            ?.let {
                it.copy(
                    members = it.members.filterTo(HashSet()) { key ->
                        snapshot.intervals[key]?.let { i ->
                            i.status == IntervalStatus.ACCEPTED
                        } == true
                    },
                    previews = it.previews.filterTo(HashSet()) { key ->
                        snapshot.previews[key]?.due(now) == true
                    },
                )
            }
        // Stored before the early returns, so the narrowing sticks even when nothing joins.
        staged.membership = current
        val members = current ?: return emptyMap()
        // Only sessions whose open was recorded in receivers can join; a recorded null receiver
        // still counts.
        val joining = candidates.filter {
            it.key !in members.members && receivers.containsKey(it.key.sessionId)
        }
        if (joining.isEmpty()) return emptyMap()
        val demand = demandView(snapshot)
        // Grows as candidates are admitted, so each later request counts the earlier admissions
        // among the commanded members.
        var commanded = members.members
        val refusals = linkedMapOf<RunKey, String>()
        for (interval in joining) {
            val answer = verdict(
                admissionRequest(
                    demand = demand,
                    state = snapshot.state,
                    now = now,
                    operation = CameraExecutionAdmissionOperation.JOIN,
                    executionId = snapshot.state.executionId,
                    selection = members.selection,
                    requestedMembers = listOf(interval.key),
                    commandedMembers = commanded,
                    commandedPreviews = members.previews,
                ),
            )
            when (answer) {
                CameraExecutionAdmissionResult.Admitted -> {
                    commanded = commanded + interval.key
                    staged.membership = members.copy(members = commanded)
                }
                is CameraExecutionAdmissionResult.Unavailable ->
                    refusals[interval.key] = answer.reason
                // Warming neither admits nor refuses; the candidate stays out of the membership
                // and gets no refusal reason.
                CameraExecutionAdmissionResult.Warming -> Unit
            }
        }
        return refusals
    }

    /**
     * Admission for an interval a BeginInterval newly accepted that can execute at
     * once: it either starts the next execution or joins the running one. An
     * unavailable answer refuses the command.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun admitOnArrival(
        bound: CameraSnapshot,
        decided: Pair<CameraSnapshot, IntervalCommandResult>,
        command: BeginInterval,
        now: CameraInstant,
    ): Pair<CameraSnapshot, IntervalCommandResult> {
        // Only an interval this command newly accepted is considered; one already present in the
        // bound snapshot returns the decision unchanged.
        if (executionAdmission == null
            || decided.second.disposition != CommandDisposition.ACCEPTED
            || bound.intervals.containsKey(command.plan.key)
        ) return decided
        val interval = decided.first.intervals[command.plan.key] ?: return decided
        if (!canExecute(interval, now)) return decided
        val receiver = openReceiver(bound.commands, command.sessionId)
        // Recorded before admission is asked, so it stays even when the arrival is refused.
        receivers[command.sessionId] = receiver
        val cycle = bound.state
        val demand = demandView(decided.first)
        val request = if (cycle.phase != SensorPhase.START_REQUESTED && cycle.phase != SensorPhase.RECORDING) {
            // Nothing is starting or recording: this arrival would start the next
            // execution. The receiver is passed on as found, even when missing.
            admissionRequest(
                demand = demand,
                state = cycle,
                now = now,
                operation = CameraExecutionAdmissionOperation.START,
                executionId = cycle.executionId + 1L,
                selection = select(listOf(receiver) as List<ReceiverCapabilities>),
                requestedMembers = listOf(interval.key),
                commandedMembers = emptyList(),
            )
        } else {
            // Otherwise it joins the running execution, if that execution's
            // membership is known.
            val membership = executionMembership
                ?.takeIf { it.executionId == cycle.executionId }
                ?: return decided
            // With no known membership for the running execution, the arrival is left as decided
            // and nothing is asked.
            admissionRequest(
                demand = demand,
                state = cycle,
                now = now,
                operation = CameraExecutionAdmissionOperation.JOIN,
                executionId = cycle.executionId,
                selection = membership.selection,
                requestedMembers = listOf(interval.key),
                commandedMembers = membership.members,
                commandedPreviews = membership.previews,
            )
        }
        // A refusal is built from the bound snapshot, so the accepted interval in the decided
        // snapshot is discarded.
        return when (val answer = verdict(request)) {
            is CameraExecutionAdmissionResult.Unavailable ->
                refused(bound, answer.reason)
            else -> decided
        }
    }

    /**
     * The start gate's refusal reason for an interval, or null when it allows the
     * start. A failing gate refuses.
     */
    private fun gateRefusal(interval: IntervalExecution): String? =
        startGate?.let { gate ->
            val token = try {
                gate(interval)
            } catch (cancelled: CancellationException) {
                // CancellationException is itself an Exception, so this catch has to come before
                // the general one; otherwise a cancelled gate would be turned into a refusal
                // instead of propagating.
                throw cancelled
            } catch (ignored: Exception) {
                "camera_authority_unavailable"
            }
            // Only valid failure tokens pass; any other reason is replaced.
            token?.let { reason -> reason.takeIf(FailureToken::valid) ?: "camera_authority_unavailable" }
        }

    private fun previewGateRefusal(lease: PreviewLease): String? =
        previewStartGate?.let { gate ->
            val token = try {
                gate(lease)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (ignored: Exception) {
                "camera_authority_unavailable"
            }
            token?.let { reason -> reason.takeIf(FailureToken::valid) ?: "camera_authority_unavailable" }
        }

    /**
     * Stops the opening previews selected by [which] that the preview gate refuses,
     * recording the gate's reason on each.
     */
    private fun refusePreviews(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        which: (PreviewLease) -> Boolean,
    ): CameraSnapshot {
        // With no preview gate, every opening preview proceeds unchanged.
        if (previewStartGate == null) return snapshot
        val refused = snapshot.previews.values
            .filter { it.state == PreviewLeaseState.OPENING && which(it) }
            .mapNotNull { lease -> previewGateRefusal(lease)?.let { lease to it } }
        if (refused.isEmpty()) return snapshot
        // The revision rises by one for the whole batch, however many previews are stopped.
        return snapshot.copy(
            state = snapshot.state.copy(revision = snapshot.state.revision + 1L),
            previews = snapshot.previews + refused.associate { (lease, reason) ->
                lease.key to lease.end(PreviewLeaseState.STOPPED, now, reason)
            },
        )
    }

    /** Withdrawn executions above the highest retired one, updated without locks. */
    private val withdrawals = AtomicReference(WithdrawalEvidence(0L, emptySet()))
    internal fun recordWithdrawal(executionId: Long) {
        while (true) {
            val current = withdrawals.get()
            // Ids at or below retiredThrough are already covered, and a repeated id is already
            // stored, so either returns without a write.
            if (executionId <= current.retiredThrough || executionId in current.ids) return
            // Compare-and-set against the exact evidence read; if another thread replaced it
            // meanwhile, the loop rereads and retries.
            if (withdrawals.compareAndSet(
                    current,
                    WithdrawalEvidence(current.retiredThrough, current.ids + executionId),
                )
            ) return
        }
    }

    /**
     * Moves retiredThrough forward only and drops ids it now covers, e.g. retiredThrough 3 with
     * ids {5, 7}, retiring 5 gives retiredThrough 5 with ids {7}.
     */
    private fun retiredCommitted(executionId: Long) {
        while (true) {
            val current = withdrawals.get()
            if (executionId <= current.retiredThrough) return
            val ids = current.ids.filterTo(HashSet()) { it > executionId }
            if (withdrawals.compareAndSet(current, WithdrawalEvidence(executionId, ids))) {
                return
            }
        }
    }

    internal val withdrawalEvidence: Pair<Long, Set<Long>>
        get() = withdrawals.get().let { it.retiredThrough to it.ids }
    internal fun fenceOf(executionId: Long) = openFence(executionId)

    /**
     * Whether this execution was recorded as withdrawn, or its open demand is
     * withdrawn and it is not yet retired.
     */
    private val openDemand = java.util.concurrent.atomic.AtomicReference<OpenDemand?>(null)
    /**
     * An open demand's withdrawn flag counts only above retiredThrough, so a retired execution
     * stops reporting withdrawn from that source.
     */
    private fun withdrawnFor(executionId: Long): Boolean =
        executionId in withdrawals.get().ids || (openDemand.get()
            ?.takeIf { it.executionId == executionId }
            ?.withdrawn == true
            && executionId > withdrawals.get().retiredThrough)

    /**
     * Without a start gate nothing is owed, whatever the phase or withdrawals.
     */
    private fun owesRetirement(state: CameraState): Boolean =
        startGate != null && state.phase in RETIRABLE && withdrawnFor(state.executionId)

    private companion object {
        private val RETIRABLE: Set<SensorPhase> = setOf(SensorPhase.START_REQUESTED, SensorPhase.STOP_REQUESTED)
    }
}
