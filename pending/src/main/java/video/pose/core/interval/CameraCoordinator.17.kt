package video.pose.core.interval

import video.pose.core.util.Lock

class CameraCoordinator(
    private val journal: CameraJournal,
    private val time: CameraTimeSource,
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    private val safety = Lock()
    private var activeStart: RecorderStartPermit? = null

    private suspend fun forgetExecution(executionId: Long, members: Set<RunKey>) {
        members.forEach { key ->
            journal.update(CameraJournalScope(run = key)) { before ->
                val interval = before.intervals[key]
                // Unaffected intervals return the snapshot as is, so their revision is not bumped.
                if (interval == null || executionId !in interval.unreconciledExecutions) {
                    before to Unit
                } else {
                    // The interval's journalRevision is set to the same new state revision.
                    val revision = before.state.revision + 1
                    val (tieRequests, pendingStarts) = tiesWithout(interval) { it == executionId }
                    withInterval(
                        before,
                        interval.copy(
                            unreconciledExecutions = tieRequests,
                            pendingActivationRequestIds = pendingStarts,
                            journalRevision = revision,
                        ),
                        revision,
                    ) to Unit
                }
            }
        }
    }

    private suspend fun recordDriverFailure(executionId: Long, error: Exception) {
        // A throwing diagnostics sink must not stop the revocation and journal update below.
        try {
            diagnostics("recorder_request_failed", mapOf("executionId" to executionId, "error" to (error.message ?: error::class.simpleName)))
        } catch (diagnosticBug: Exception) {
            // Diagnostic failures are ignored.
        }
        // The permit is revoked only if it still belongs to this execution; a permit issued for a
        // later start stays valid.
        safety.withLock {
            activeStart?.takeIf { it.executionId == executionId }?.revoke()
        }
        journal.update(CameraJournalScope.ACTIVE) { before ->
            if (before.state.executionId != executionId) before to Unit else {
                endMeetingPublishes("recorder_request_failed")
                val revision = before.state.revision + 1
                before.copy(
                    state = before.state.copy(phase = SensorPhase.FAILED,
                        terminalToken = FailureToken.of(error.message, "recorder_request_failed"), revision = revision),
                    intervals = failActive(before, revision),
                    previews = endPreviews(before, PreviewLeaseState.FAILED, time.now(), "recorder_request_failed"),
                ) to Unit
            }
        }
    }

    companion object {
        /**
         * Recording counts only outside IDLE and only if an interval has a valid frame or still
         * lists the current execution.
         */
        fun logoutRecording(snapshot: CameraSnapshot): Boolean =
            snapshot.state.phase != SensorPhase.IDLE && snapshot.intervals.values.any {
                it.firstValidFrameMs != null || snapshot.state.executionId in it.unreconciledExecutions
            }

        fun withdrawable(
            snapshot: CameraSnapshot,
            peer: String,
            epoch: Long,
        ): Triple<List<IntervalExecution>, List<CommandRecord>, List<PreviewLease>> {
            // A key with no recorded admission counts as epoch 0. With epoch 3, keys admitted at 2
            // qualify and keys admitted at 3 do not.
            fun admittedBefore(key: RunKey): Boolean =
                (snapshot.admissionEpochs[key] ?: 0L) < epoch

            // An accepted interval can be withdrawn only before it has any valid frame or segment.
            val intervals = snapshot.intervals.values.filter {
                it.plan.riderDeviceId == peer && admittedBefore(it.key) && (
                    it.status == IntervalStatus.PENDING_TIME ||
                        it.status == IntervalStatus.ACCEPTED &&
                        it.firstValidFrameMs == null &&
                        it.segments.isEmpty()
                    )
            }
            val pendingCommands = snapshot.commands.values.filter {
                val command = it.command
                command is BeginInterval && command.issuerDeviceId == peer &&
                    it.result.disposition == CommandDisposition.PENDING_TIME &&
                    admittedBefore(command.plan.key)
            }
            val previews = snapshot.previews.values.filter {
                it.viewerDeviceId == peer && it.state == PreviewLeaseState.OPENING
            }
            return Triple(intervals, pendingCommands, previews)
        }

        /**
         * This covers every collection that withdrawable reads.
         */
        val WITHDRAWAL_SCOPE = CameraJournalScope(commands = true, intervals = true, previews = true, admissions = true)
    }

    private class DemandView(
        val demand: List<CameraExecutionDemand>,
        val previews: List<CameraPreviewDemand>,
        val intervals: Int,
        val riders: Int,
        val complete: Boolean,
        val meetings: List<MeetingPublishLease>,
    )

    private sealed interface DriverAction {
        data class Declarations(
            val sessions: Set<String>,
        ) : DriverAction

        data class Start(
            val executionId: Long,
            val selection: CaptureSelection?,
            val members: Set<RunKey>,
            val previews: Set<PreviewKey>,
            val meetings: Set<MeetingPublishKey>,
        ) : DriverAction

        data class Stop(val executionId: Long) : DriverAction
    }
}
