package video.pose.core.interval

import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import video.pose.core.media.ReceiverCapabilities
import video.pose.core.util.Lock

class CameraCoordinator internal constructor(
    internal val executionAdmission: CameraExecutionAdmission?,
    private val startGate: ((IntervalExecution) -> String?)?,
) {
    internal var activeStart: RecorderStartPermit? = null
    internal var settings: CameraSettings? = null
    private var withoutMicrophoneAfter: Long? = null
    internal val safety = Lock()
    internal val meetingPublishes = LinkedHashMap<MeetingPublishKey, MeetingPublishLease>()
    private val receivers = HashMap<String, ReceiverCapabilities>()
    private val openDemand = AtomicReference<OpenDemand?>()

    private inner class Staged {
        var membership: ExecutionMembership? = null

        /** Re-reads the coordinator's current execution membership. */
        fun reset() {
            membership = executionMembership
        }
    }

    /**
     * Works out, for the stored snapshot, the next snapshot and the action to hand to the
     * driver. When no execution is opening, [observed] receives the current open demand
     * and [clear] is raised.
     */
    private fun decide(
        staged: Staged,
        observed: Ref.ObjectRef<OpenDemand?>,
        clear: Ref.BooleanRef,
        now: CameraInstant,
        loaded: Boolean,
        stored: CameraSnapshot,
    ): Pair<CameraSnapshot, DriverAction?> {
        // Outputs are cleared on every call so values from a previous turn never leak into this
        // one.
        staged.reset()
        observed.element = null
        clear.element = false
        val immediate = if (stored.state.owesRetirement()) {
            // Revoke the pending recorder start of the execution being retired.
            safety.impl.lock()
            try {
                // Only the permit of the execution being retired is revoked. A newer permit is
                // left alone.
                val start = activeStart
                if (start != null && start.executionId == stored.state.executionId) start.revoke()
            } finally {
                safety.impl.unlock()
            }
            withdrawnStart(stored, stored.state.executionId)
        } else {
            stored
        }
        val expired = expirePreviews(immediate, now)
        // Leases are renewed against the snapshot before preview expiry.
        meetingPublishes.replaceAll { _, lease -> lease.replaceLease(now, immediate) }
        var next = expired
        for (interval in immediate.intervals.values) {
            // An accepted interval on this boot expires once its end plus the boundary
            // uncertainty has passed.
            if (interval.status == IntervalStatus.ACCEPTED &&
                interval.mappedBootId == now.bootId &&
                interval.desiredEndMs != null &&
                interval.boundaryUncertaintyMs != null &&
                now.elapsedMs >= checkedAdd(interval.desiredEndMs, interval.boundaryUncertaintyMs)
            ) {
                // Each closed interval takes the next state revision, which also becomes its
                // phaseRevision.
                val revision = next.state.revision + 1L
                val closed = interval.copy(
                    status = IntervalStatus.EXPIRED,
                    endReason = IntervalEndReason.MAX_DURATION,
                    hasMissingStart = interval.hasMissingStart || interval.firstValidFrameMs == null,
                    phaseRevision = revision,
                )
                next = next.withInterval(closed, revision)
            }
        }
        // This snapshot is taken after expiry but before recovery restarts, so any early return to
        // it drops the restart attempts, gate refusals and preview refusals made below.
        val waiting = next
        // A pending recovery restart whose demand window is open is retried while the
        // sensor is idle; after two attempts the interval fails instead.
        for (interval in next.intervals.values.toList()) {
            if (next.state.phase != SensorPhase.IDLE ||
                interval.status != IntervalStatus.ACCEPTED ||
                !interval.recoveryRestartPending ||
                interval.mappedBootId != now.bootId ||
                interval.desiredEndMs == null ||
                interval.boundaryUncertaintyMs == null
            ) {
                continue
            }
            val opensAt = demandOpensAtMs(interval)
            val adoptable = opensAt != null &&
                now.elapsedMs >= opensAt &&
                now.elapsedMs < checkedAdd(interval.desiredEndMs, interval.boundaryUncertaintyMs)
            if (!adoptable) continue
            val revision = next.state.revision + 1L
            // Attempts count up 0 to 1 to 2 on successive adoptable turns. The third adoptable
            // turn finds 2 and fails the interval.
            val recovered = if (interval.recoveryAttempts >= 2) {
                interval.copy(
                    status = IntervalStatus.FAILED,
                    endReason = IntervalEndReason.CAPTURE_FAILURE,
                    recoveryRestartPending = false,
                    phaseRevision = revision,
                )
            } else {
                interval.copy(
                    recoveryAttempts = interval.recoveryAttempts + 1,
                    recoveryRestartPending = false,
                    phaseRevision = revision,
                )
            }
            next = next.withInterval(recovered, revision)
        }
        var due = next.intervals.values.filter { canExecute(it, now) }
        // While starts are closed, only intervals already under way in the current
        // execution stay due.
        if (startsClosed) {
            due = due.filter { it.firstValidFrameMs != null || next.state.executionId in it.unreconciledExecutions }
        }
        // Intervals that have produced nothing yet are offered to the start gate; the
        // refused ones are revoked and dropped from the due list.
        if (startGate != null) {
            val gated = due.filter { it.firstValidFrameMs == null && it.segments.isEmpty() }
            // Maps each refused interval key to the reason the gate gave.
            val refused = gated.mapNotNull { interval -> gateRefusal(interval)?.let { interval.key to it } }.toMap()
            if (refused.isNotEmpty()) {
                // Only a starting or recording execution is named in the revocation.
                val executionId = next.state.executionId
                val openingStart = next.state.phase == SensorPhase.START_REQUESTED ||
                    next.state.phase == SensorPhase.RECORDING
                // A null execution id is passed unless the sensor is starting or recording.
                next = next.revokeUnstarted(refused, executionId.takeIf { openingStart })
                due = due.filter { it.key !in refused }
            }
        }
        var obligationNext = next.refusePreviews(now) { it.due(now) }
        // Nothing is owed and the sensor is idle: the microphone hold-off is dropped.
        if (due.isEmpty() &&
            obligationNext.previews.values.all { !it.due(now) } &&
            meetingPublishes.values.all { !meetingDue(it, now, obligationNext.state) } &&
            obligationNext.state.phase == SensorPhase.IDLE
        ) {
            withoutMicrophoneAfter = null
        }
        // Sessions without known receiver capabilities must be declared before anything
        // is admitted.
        if (executionAdmission != null) {
            val unknown = due.mapNotNull { it.key.sessionId.takeIf { id -> id !in receivers } }.toHashSet()
            if (unknown.isNotEmpty()) {
                // This returns the pre-expiry snapshot, so expiry and recovery are redone on the
                // next turn. Declarations are requested only when the state was not just loaded.
                return immediate to if (loaded) null else DriverAction.Declarations(unknown)
            }
        }
        var snapshot = obligationNext

        val stateNow = snapshot.state
        // A starting or recording execution admits the due work as joins.
        if (stateNow.phase == SensorPhase.START_REQUESTED || stateNow.phase == SensorPhase.RECORDING) {
            if (!startsClosed) {
                val refused = admitJoins(snapshot, now, due, staged)
                snapshot = admitPreviewJoins(snapshot, now, staged)
                admitMeetingJoins(snapshot, now, staged)
                if (refused.isNotEmpty()) {
                    snapshot = snapshot.failFor(refused)
                    due = due.filter { it.key !in refused }
                }
            }
        }
        val membership = staged.membership
        // Membership counts only under admission and only for the current execution id.
        val execution = membership?.takeIf { executionAdmission != null && it.executionId == stateNow.executionId }
        val previewDue = snapshot.previews.values.filter { it.due(now) }
        val previewAdmitted = staged.membership
            ?.takeIf { it.executionId == stateNow.executionId }?.previews ?: emptySet()
        val meetingsDue = meetingPublishes.values.filter { meetingDue(it, now, stateNow) }
        val meetingAdmitted = staged.membership
            ?.takeIf { it.executionId == stateNow.executionId }?.meetings ?: emptySet()
        val run = stateNow.phase == SensorPhase.START_REQUESTED ||
            stateNow.phase == SensorPhase.RECORDING
        // While running under admission, only work that is a member of the execution
        // keeps the sensor wanted.
        val wantsSensor = (if (run && execution != null) {
            due.any { it.key in execution.members }
        } else {
            due.isNotEmpty()
        }) || previewDue.any { !run || executionAdmission == null || it.key in previewAdmitted } ||
            meetingsDue.any { !run || executionAdmission == null || it.key in meetingAdmitted }
        // A running sensor with nothing wanted is asked to stop, with the revision bumped once.
        val effect: DriverAction? = if (!wantsSensor && run) {
            val revision = snapshot.state.revision + 1
            snapshot = snapshot.copy(
                state = snapshot.state.copy(
                    phase = SensorPhase.STOP_REQUESTED,
                    revision = revision,
                ),
            )
            DriverAction.Stop(stateNow.executionId)
        } else if (wantsSensor && stateNow.phase == SensorPhase.IDLE && !startsClosed && !undurableStop && settings != null) {
            // Execution ids grow by one per start. For example, after 7 comes 8.
            val executionId = stateNow.executionId + 1L
            val selection = executionAdmission?.let {
                // Receivers are gathered from due intervals, previews and meetings. A session with
                // no known capabilities contributes null.
                select(
                    due.map { receivers[it.key.sessionId] } +
                        previewDue.map { it.receiver } +
                        meetingsDue.map { it.receiver },
                )
            }
            if (executionAdmission != null) {
                // The admission verdict is asked against the snapshot as it stood before
                // recovery restarts were applied.
                val answer = verdict(
                    demandView(waiting).admissionRequest(
                        state = waiting.state,
                        now = now,
                        operation = CameraExecutionAdmissionOperation.START,
                        executionId = executionId,
                        selection = selection,
                        members = due.map { it.key },
                        forceAudioOffMembers = emptyList(),
                        previews = previewDue.map { it.key },
                        meetings = meetingsDue.map { it.key },
                    ),
                )
                when (answer) {
                    // undurableStop is read again after the verdict. Admitted with it set returns
                    // without starting.
                    CameraExecutionAdmissionResult.Admitted -> if (undurableStop) return waiting to null
                    CameraExecutionAdmissionResult.Warming -> return waiting to null
                    is CameraExecutionAdmissionResult.Unavailable -> {
                        for (lease in meetingsDue) {
                            // Each due meeting lease is marked stopping and carries the
                            // unavailability reason.
                            meetingPublishes[lease.key] = lease.copy(stopping = true, failureReason = answer.reason)
                        }
                        // The failures are applied to the pre-recovery snapshot, and no driver
                        // action is issued.
                        val failed = waiting.failFor(due.associate { it.key to answer.reason })
                        return failed.failPreviews(previewDue.map { it.key }, now, answer.reason) to null
                    }
                }
            }
            // The boot id of the start is recorded, and any earlier failure is cleared.
            snapshot = snapshot.copy(
                state = stateNow.copy(
                    revision = stateNow.revision + 1,
                    phase = SensorPhase.START_REQUESTED,
                    executionId = executionId,
                    bootId = now.bootId,
                    failure = null,
                ),
            )
            DriverAction.Start(
                executionId = executionId,
                selection = selection,
                members = due.map { it.key }.toHashSet(),
                previews = previewDue.map { it.key }.toHashSet(),
                meetings = meetingsDue.map { it.key }.toHashSet(),
            )
        } else {
            null
        }
        // The execution and members the sensor is serving after this turn, if any.
        val serving = if (effect is DriverAction.Start) {
            effect.executionId to effect.members
        } else if (effect == null && run && execution != null) {
            stateNow.executionId to execution.members
        } else if (effect == null && run && executionAdmission == null) {
            // Without admission, every due interval is treated as a member of the running
            // execution.
            stateNow.executionId to due.map { key -> key.key }.toHashSet()
        } else {
            null
        }
        if (serving != null) {
            var servingNext = snapshot
            for (interval in due) {
                // Due intervals come from this snapshot's map, so the key is expected to be
                // present.
                val current = servingNext.intervals.getValue(interval.key)
                val awaited = current.takeIf { it.key in serving.second }
                    ?.awaiting(serving.first, now.elapsedMs)
                    ?.takeIf { it !== current } ?: continue
                val revision = servingNext.state.revision + 1
                servingNext = servingNext.withInterval(
                    awaited.copy(phaseRevision = revision),
                    revision,
                )
            }
            snapshot = servingNext
        }
        val previewMembers = when {
            effect is DriverAction.Start -> effect.previews
            effect == null && run && executionAdmission == null -> previewDue.map { it.key }.toHashSet()
            effect == null && run -> previewAdmitted
            else -> emptySet()
        }
        // Served previews that are due are bound to the serving execution and take its
        // audio setting.
        if (previewMembers.isNotEmpty()) {
            val owner = if (effect is DriverAction.Start) effect.executionId else stateNow.executionId
            // With no selection, audioEnabled is set to null.
            val selection = if (effect is DriverAction.Start) effect.selection else staged.membership?.selection
            val servingNext = snapshot
            snapshot = servingNext.copy(
                previews = servingNext.previews.mapValues { (key, lease) ->
                    if (key in previewMembers && lease.due(now)) {
                        lease.copy(
                            executionId = owner,
                            audioEnabled = selection?.plan?.audioEnabled,
                        )
                    } else {
                        lease
                    }
                },
            )
        }
        if (startGate != null) {
            // Retirement owed at entry overrides everything computed above, once a start gate is
            // set.
            if (immediate.state.owesRetirement()) {
                return decideRetire(staged, immediate, immediate.state.executionId)
            }
            val executionId = when {
                effect is DriverAction.Start -> effect.executionId
                // An execution still in START_REQUESTED counts as opening even without a new
                // Start.
                effect == null && snapshot.state.phase == SensorPhase.START_REQUESTED -> snapshot.state.executionId
                else -> null
            }
            if (executionId == null) {
                // No execution is opening: hand the current open demand back to be cleared.
                observed.element = openDemand.get()
                clear.element = true
            } else if (!snapshot.publishOpenDemand(executionId, now, effect is DriverAction.Start)) {
                return decideRetire(staged, immediate, executionId)
            }
        }

        return snapshot to effect
    }
}
