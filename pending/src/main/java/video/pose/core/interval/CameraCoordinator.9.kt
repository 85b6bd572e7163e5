package video.pose.core.interval

import java.util.concurrent.CancellationException

class CameraCoordinator(
    private val journal: CameraJournal,
    private val time: CameraTimeSource,
    private val executionAdmission: CameraExecutionAdmission?
) {

    private inner class Staged {
        var membership: ExecutionMembership? = null
        fun reset() {
            membership = executionMembership
        }
    }


    suspend fun tick(): Unit =
        serialized {
            ensureSettings()
            val now = time.now()
            try {
                settlePendingStarts(now)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed settle must not keep the tick from advancing.
            }
            advance(now)
        }

    private fun admitPreviewJoins(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        staged: Staged
    ): CameraSnapshot {
        var next = snapshot
        val due = snapshot.previews.values.filter { lease -> lease.due(now) }
        // Without admission control no preview joins, and no lease is failed.
        if (executionAdmission == null) return next
        var membership = staged.membership ?: return next
        // A membership staged for a different execution than the snapshot's is ignored.
        if (membership.executionId != snapshot.state.executionId) return next
        // Leases already in the membership are not requested again.
        for (lease in due.filter { it.key !in membership.previews }) {
            when (
                val verdict = verdict(
                    admissionRequest(
                        view = demandView(next),
                        state = next.state,
                        now = now,
                        operation = CameraExecutionAdmissionOperation.JOIN,
                        executionId = membership.executionId,
                        selection = membership.selection,
                        previews = emptyList(),
                        intervals = membership.members,
                        requestedPreviews = listOf(lease.key),
                        activePreviewLeases = membership.previews
                    )
                )
            ) {
                CameraExecutionAdmissionResult.Admitted -> {
                    // The membership grows in place, so each later request lists the leases
                    // admitted earlier in this loop as active.
                    membership = membership.copy(previews = membership.previews + lease.key)
                    staged.membership = membership
                }
                // A warming verdict neither admits nor fails the lease.
                CameraExecutionAdmissionResult.Warming -> Unit
                is CameraExecutionAdmissionResult.Unavailable ->
                    next = failPreviews(next, listOf(lease.key), now, verdict.reason)
            }
        }
        return next
    }

    suspend fun issuerWithdrawn(peer: String, epoch: Long): Unit =
        serialized { issuerWithdrawn2(peer, epoch) }

    suspend fun pairingEnded(peer: String): Unit =
        serialized { pairingEnded2(peer) }
    private suspend fun settlePendingStarts(now: CameraInstant) {
        val expiredPending: (CameraSnapshot) -> List<IntervalExecution> = { snapshot ->
            snapshot.intervals.values.filter { execution ->
                val dueAt = execution.pendingExpiryDueAt(now)
                // The deadline is inclusive: a start expires once elapsed time reaches dueAt.
                dueAt != null && now.elapsedMs >= dueAt
            }
        }
        // This read is only a cheap pre-check; the update below recomputes the expired set on the
        // snapshot it is given.
        if (expiredPending(journal.read(CameraJournalScope.ACTIVE)).isNotEmpty()) {
            journal.update(CameraJournalScope.ACTIVE) { snapshot ->
                val expired = expiredPending(snapshot)
                if (expired.isEmpty()) return@update snapshot to Unit
                var next = snapshot
                expired.forEach { execution ->
                    val revision = next.state.revision + 1
                    // With no expiry time on the current boot, the status is restamped with this
                    // boot instead of being expired.
                    val updated = if (execution.pendingExpiresAtMs(now.bootId) == null) {
                        execution.copy(
                            revision = revision,
                            statusBootId = now.bootId,
                            statusElapsedMs = now.elapsedMs
                        )
                    } else {
                        execution.copy(
                            status = IntervalStatus.EXPIRED,
                            endReason = IntervalEndReason.MAX_DURATION,
                            ended = true,
                            revision = revision
                        )
                    }
                    next = withInterval(next, updated, revision)
                }
                next to Unit
            }
        }
        val pending = journal.read(CameraJournalScope.PENDING_TIME)
            .commands
            .values
            .filter { record ->
                record.command is BeginInterval &&
                    record.result.disposition == CommandDisposition.PENDING_TIME
            }
        // Starts still waiting for a time mapping whose interval has left the pending states are refused.
        pending.forEach { record ->
            val begin = record.command as BeginInterval
            val scope = CameraJournalScope(begin.plan.key, begin.key)
            // This pre-read skips the update; the update re-checks both the command and the
            // interval on its own snapshot.
            if (journal.read(scope).intervals[begin.plan.key]?.status !in
                setOf(IntervalStatus.PENDING_TIME, IntervalStatus.ACCEPTED)
            ) {
                journal.update(scope) { snapshot ->
                val current = snapshot.commands[begin.key] ?: return@update snapshot to Unit
                if (current.result.disposition != CommandDisposition.PENDING_TIME) {
                    return@update snapshot to Unit
                }
                val existing = snapshot.intervals[begin.plan.key]
                if (existing?.status in setOf(IntervalStatus.PENDING_TIME, IntervalStatus.ACCEPTED)) {
                    return@update snapshot to Unit
                }
                // Expired maps to "time_mapping_timeout" and interrupted to "camera_stopped". Any
                // other status, or a missing interval, gives "interval_closed".
                val reason = when (existing?.status) {
                    IntervalStatus.EXPIRED -> "time_mapping_timeout"
                    IntervalStatus.INTERRUPTED -> "camera_stopped"
                    else -> "interval_closed"
                }
                // A refusal raises the snapshot revision and records the interval's revision,
                // which is null if there is no interval.
                val revision = snapshot.state.revision + 1
                snapshot.copy(
                    state = snapshot.state.copy(revision = revision),
                    commands = snapshot.commands + (
                        begin.key to current.copy(
                            result = IntervalCommandResult(
                                CommandDisposition.REFUSED,
                                reason,
                                revision,
                                existing?.revision
                            )
                        )
                    )
                ) to Unit
                }
            }
        }
    }

    suspend fun recoverForeground(startupId: String): SensorProbe =
        serialized { recoverForeground2(startupId) }
}
