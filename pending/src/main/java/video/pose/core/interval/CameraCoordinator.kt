package video.pose.core.interval

import java.util.concurrent.CancellationException

class CameraCoordinator {

    suspend fun pairingEnded(peer: String) {
        require(peer.isNotBlank())
        val now = time.now()
        journal.update(CameraJournalScope(state = true, intervals = true, commands = true)) {
            val intervals = it.intervals.values.filter {
                it.plan.riderDeviceId == peer &&
                    it.status in setOf(IntervalStatus.ACCEPTED, IntervalStatus.PENDING_TIME)
            }
            val previews = it.previews.values.filter { it.viewerDeviceId == peer && it.needsCapture }
            val durablePending = it.commands.values.filter {
                val command = it.command
                command is BeginInterval &&
                    command.issuerDeviceId == peer &&
                    it.result.disposition == CommandDisposition.PENDING_TIME
            }
            // Nothing matched, so no revision is spent. advance still runs.
            if (intervals.isEmpty() && previews.isEmpty() && durablePending.isEmpty()) return@update it to Unit
            // Every record changed here shares this one revision.
            val revision = it.state.revision + 1
            val changedIntervals = intervals.associate { interval ->
                interval.key to interval.copy(
                    status = IntervalStatus.INTERRUPTED,
                    endReason = IntervalEndReason.CAMERA_STOP,
                    // Elapsed time is only comparable within the same boot.
                    endedAtElapsedMs = if (interval.mappedBootId == now.bootId) {
                        // The end is clamped to the desired end on the same boot. For example, now
                        // 9000 and desired end 8000 give 8000, and a null desired end gives now.
                        minOf(now.elapsedMs, interval.desiredEndMs ?: now.elapsedMs)
                    } else interval.desiredEndMs,
                    endedAtBootId = interval.mappedBootId != now.bootId,
                    revision = revision,
                    pendingStartAt = null,
                    pendingStopAt = null,
                )
            }
            val nextState = it.state.copy(
                revision = revision,
            )
            val changedPreviews = previews.associate { preview ->
                preview.key to preview.end(PreviewLeaseState.STOPPED, now, "pairing_ended")
            }
            val changedCommands = durablePending.associate { record ->
                record.command.key to record.copy(result = IntervalCommandResult(
                    disposition = CommandDisposition.REFUSED,
                    reason = "pairing_ended",
                    stateRevision = revision,
                    executionRevision = changedIntervals[(record.command as BeginInterval).plan.key]?.revision,
                ))
            }
            it.copy(
                state = nextState,
                intervals = it.intervals + changedIntervals,
                commands = it.commands + changedCommands,
                previews = it.previews + changedPreviews,
            ) to Unit
        }
        advance(now)
    }

    suspend fun recoverForeground(startupId: String): SensorProbe {
        require(startupId.isNotBlank())
        settingsUnreadable = false
        ensureSettings()
        val current = journal.read(CameraJournalScope.STATE).state
        // A repeat call for a startup whose recovery already left RECOVERING returns STOPPED
        // without touching the journal. If the phase is still RECOVERING, the same startupId runs
        // recovery again.
        if (current.lastRecoveryId == startupId && current.phase != SensorPhase.RECOVERING) {
            return SensorProbe.STOPPED
        }
        val now = time.now()
        endMeetingPublishes("capture_recovery")
        journal.update(CameraJournalScope.ACTIVE) {
            // An already RECOVERING state is left as is and gets no new revision.
            if (it.state.phase == SensorPhase.RECOVERING) return@update it to Unit
            val revision = it.state.revision + 1
            val state = it.state.copy(
                revision = revision,
                phase = SensorPhase.RECOVERING,
                lastRecoveryId = startupId,
            )
            val previews = endPreviews(it, PreviewLeaseState.STOPPED, now, "process_restart")
            val intervals = it.intervals.mapValues { (_, interval) ->
                if (interval.status != IntervalStatus.ACCEPTED) return@mapValues interval
                val needsReprepare = interval.mappedBootId != now.bootId ||
                    interval.plannedStartMs?.let { now.elapsedMs >= it } == true ||
                    interval.unreconciledExecutions.isNotEmpty() ||
                    interval.segments.isNotEmpty()
                interval.copy(
                    bootChanged = interval.mappedBootId != now.bootId,
                    needsReprepare = needsReprepare,
                    recoveredAfterRestart = true,
                    revision = revision,
                )
            }
            it.copy(state = state, intervals = intervals, previews = previews) to Unit
        }
        executionMembership = null
        cancelStartAndStop(restore = true)
        val probe = try {
            recorder.probeSensor()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            SensorProbe.UNKNOWN
        }
        // Only a STOPPED sensor moves the phase to IDLE. UNKNOWN or any other probe returns early
        // and leaves RECOVERING set, so the same startupId can retry.
        if (probe != SensorProbe.STOPPED) return probe
        journal.update(CameraJournalScope.STATE) {
            // The phase is rechecked inside the update, so only a state still in RECOVERING is
            // moved to IDLE.
            if (it.state.phase != SensorPhase.RECOVERING) return@update it to Unit
            it.copy(
                state = it.state.copy(
                    revision = it.state.revision + 1,
                    phase = SensorPhase.IDLE,
                ),
            ) to Unit
        }
        reconcileTimeLocked(now)
        advance(now)
        return probe
    }

}
