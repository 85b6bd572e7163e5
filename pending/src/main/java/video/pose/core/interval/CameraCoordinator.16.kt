package video.pose.core.interval

import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import video.pose.core.util.Lock

class CameraCoordinator(
    internal val recorder: CameraRecorderDriver,
    internal val executionAdmission: CameraExecutionAdmission?,
    private val startGate: ((IntervalExecution) -> String?)?,
    internal val journal: CameraJournal,
    internal val safety: Lock
) {
    private inner class Staged {
        var membership: ExecutionMembership? = null
        fun reset() {
            membership = executionMembership
        }
    }

    internal val meetingPublishes = LinkedHashMap<MeetingPublishKey, MeetingPublishLease>()
    internal val meetingAuthorizations =
        HashMap<MeetingPublishKey, () -> Boolean>()

    internal var executionMembership: ExecutionMembership? = null
    internal var activeStart: RecorderStartPermit? = null
    internal var pendingLocalStop: PreparedCameraStop? = null
    private var withoutMicrophoneAfter: Long? = null
    private var withdrawnDuringPass = false

    // Ends a lease that is still open but no longer due.
    private fun decideLease(
        before: CameraSnapshot,
        key: MeetingPublishKey,
        lease: MeetingPublishLease,
        now: CameraInstant
    ): MeetingPublishLease =
        if (lease.ended || meetingDue(lease, now, before.state)) lease
        else lease.copy(ended = true, reason = "sharing_expired")

    private fun decideRetire(
        staged: Staged,
        before: CameraSnapshot,
        executionId: Long
    ): Pair<CameraSnapshot, DriverAction?> {
        staged.reset()
        // Marks this pass as withdrawn before the permit is revoked.
        withdrawnDuringPass = true
        safety.impl.lock()
        try {
            activeStart?.let {
                if (it.executionId == executionId) it.revoke()
            }
        } finally {
            safety.impl.unlock()
        }
        return withdrawnStart(before, executionId) to null
    }

    private suspend fun act(action: DriverAction?, staged: Staged) {
        keep(staged)
        when (action) {
            is DriverAction.Start -> {
                // A function rather than a value, so each call reads the current authorizations.
                fun nothingAuthorized() =
                    action.members.isEmpty() && action.previews.isEmpty() &&
                        action.meetings.none(::meetingAuthorized)
                if (nothingAuthorized()) {
                    cancelUnsentMeetingStart(action)
                    return
                }
                val selection = action.selection ?: select()
                if (selection == null) {
                    recordDriverFailure(
                        action.executionId,
                        IllegalStateException("capture_plan_unavailable")
                    )
                    forgetExecution(action.executionId, action.members)
                    return
                }
                // A fence is opened only when a start gate exists; otherwise the permit carries
                // null.
                val fence = if (startGate == null) null else openFence(action.executionId)
                safety.impl.lock()
                val permit = try {
                    // Rechecked under the lock: a local stop admitted, or every authorization
                    // withdrawn, since the first check leaves the permit null.
                    if (pendingLocalStop?.admitted == true || nothingAuthorized()) {
                        null
                    } else {
                        RecorderStartPermit(
                            action.executionId,
                            selection,
                            fence
                        ).also { activeStart = it }
                    }
                } finally {
                    safety.impl.unlock()
                }
                if (permit == null) {
                    // With no permit, unsent meeting shares are ended if nothing is authorized
                    // anymore; otherwise a pending stop won and the execution is forgotten.
                    if (nothingAuthorized()) cancelUnsentMeetingStart(action)
                    else forgetExecution(action.executionId, action.members)
                }
                withoutMicrophoneAfter = null
                // A permit that is not authorized is revoked under the lock and the start
                // withdrawn, so requestStart is never called for it.
                if (permit != null && !permit.authorized) {
                    safety.impl.lock()
                    try {
                        permit.revoke()
                    } finally {
                        safety.impl.unlock()
                    }
                    withdrawStart(action.executionId)
                    return
                }
                if (permit != null) {
                    if (executionAdmission != null) {
                        // Membership is kept only when admission control is present.
                        executionMembership = ExecutionMembership(
                            action.executionId,
                            selection,
                            action.members,
                            action.previews,
                            action.meetings
                        )
                    }
                    try {
                        recorder.requestStart(action.executionId, permit)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        recordDriverFailure(action.executionId, failure)
                    }
                }
            }

            is DriverAction.Stop -> {
                safety.impl.lock()
                try {
                    // Only the permit of this execution is revoked; a permit for a different
                    // execution stays active.
                    activeStart?.let {
                        if (it.executionId == action.executionId) it.revoke()
                    }
                } finally {
                    safety.impl.unlock()
                }
                try {
                    recorder.requestStop(action.executionId)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // A failed stop also cancels start and stop before the failure is recorded.
                    cancelStartAndStop()
                    recordDriverFailure(action.executionId, failure)
                }
            }

            is DriverAction.Declarations, null -> Unit
        }
    }

    private suspend fun cancelUnsentMeetingStart(action: DriverAction.Start) {
        action.meetings.forEach {
            meetingAuthorizations.remove(it)
            // Meetings without a lease are skipped; return@forEach moves on to the next meeting.
            meetingPublishes[it] = (meetingPublishes[it] ?: return@forEach).copy(
                ended = true,
                reason = "sharing_authorization_expired"
            )
        }
        journal.update(CameraJournalScope.STATE) {
            // Rolls back only if the journal still shows this execution in START_REQUESTED, so a
            // later phase or execution is left as it is.
            if (
                it.state.executionId == action.executionId &&
                it.state.phase == SensorPhase.START_REQUESTED
            ) {
                it.copy(
                    state = it.state.copy(
                        revision = it.state.revision + 1,
                        phase = SensorPhase.IDLE,
                        selection = null,
                        startedAt = null
                    )
                ) to Unit
            } else {
                it to Unit
            }
        }
    }
}
