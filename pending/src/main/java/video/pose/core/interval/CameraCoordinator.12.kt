package video.pose.core.interval

import video.pose.core.util.Lock

class CameraCoordinator(
    private val time: CameraTimeSource,
    private val diagnostics: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val executionAdmission: CameraExecutionAdmission? = null,
    // Optional veto on starting an interval. `null` accepts it; a non-null reason
    // revokes the interval before its first valid frame is recorded.
    private val startGate: ((IntervalExecution) -> String?)? = null,
    // Optional veto on opening a preview lease. `null` accepts it; a non-null reason
    // stops the opening lease with that reason.
    private val previewStartGate: ((PreviewLease) -> String?)? = null,
) {
    // Durable mutations complete here before side effects can require them.
    private val journal: CameraJournal

    internal val safety: Lock

    private var activeStart: RecorderStartPermit? = null

    private var retiring: Long? = null

    // This holds the execution id of the start that fell back to running without the microphone.
    private var withoutMicrophoneAfter: Long? = null

    // Execution membership staged by admission for a single journal update.
    private inner class Staged {
        var membership: ExecutionMembership? = null

        fun reset() {
            membership = executionMembership
        }
    }

    // Applies one recorder event to the ACTIVE journal scope. Side effects that depend on the
    // committed state run after the update returns.
    suspend fun onRecorderEvent(event: RecorderEvent) = serialized {
        val now = time.now()
        val stagedMembership = Staged()
        var fallback: RecorderStartPermit? = null
        retiring = null
        journal.update(CameraJournalScope.ACTIVE) { snapshot ->
            stagedMembership.reset()
            // These are cleared at the start of every pass so that no fallback, retirement or
            // staged membership from an earlier run of this block survives into the one that
            // commits.
            fallback = null
            retiring = null
            val previous = snapshot.state
            // Events for a different execution leave the snapshot unchanged.
            if (event.executionId != previous.executionId) return@update snapshot to Unit
            when (event) {
                is RecorderEvent.ValidFrame -> {
                    // Frames are ignored once the stop is undurable or the matching start was invalidated.
                    if (undurableStop || safety {
                            activeStart?.let {
                                it.executionId == event.executionId && !it.isValid()
                            } == true
                        }
                    ) return@update snapshot to Unit
                    if (previous.phase !in
                        setOf(
                            SensorPhase.START_REQUESTED,
                            SensorPhase.RECORDING,
                        )
                    ) {
                        return@update snapshot to Unit
                    }
                    // A frame from an earlier camera boot never advances the state.
                    if (event.cameraBootId != now.bootId) return@update snapshot to Unit
                    // Candidates are ACCEPTED intervals mapped to the current boot, with both
                    // planned bounds set, that are served by this execution.
                    val candidateBeforeAdmission = snapshot.intervals.values.filter {
                        it.status == IntervalStatus.ACCEPTED &&
                            it.mappedBootId == now.bootId &&
                            it.plannedStartMs != null &&
                            it.plannedEndMs != null &&
                            servedByExecution(it, event.executionId)
                    }
                    val frameElapsed = event.bookkeepingElapsedMs(now.elapsedMs)
                    val opened = event.streamOpenedElapsedMs
                    val candidateBeforeGate =
                        if (executionAdmission == null) {
                            candidateBeforeAdmission
                        } else {
                            admitJoins(
                                snapshot,
                                now,
                                candidateBeforeAdmission,
                                stagedMembership,
                            )
                            if (undurableStop) {
                                // Calling reset puts back the current executionMembership, which
                                // drops whatever admission staged before keep runs.
                                stagedMembership.reset()
                                return@update snapshot to Unit
                            }
                            // Admission may have coincided with a revoked start; re-check
                            // before the candidate set can reach a gate or the journal.
                            if (safety {
                                    activeStart?.let {
                                        it.executionId == event.executionId && !it.isValid()
                                    } == true
                                }
                            ) {
                                stagedMembership.reset()
                                return@update snapshot to Unit
                            }
                            // Only intervals that admission placed in the staged membership stay
                            // candidates; a null membership admits none.
                            candidateBeforeAdmission.filter { interval ->
                                interval.key in (stagedMembership.membership?.members ?: emptySet())
                            }
                        }
                    // The start gate is asked only about intervals that have never started,
                    // meaning no first valid frame and no segments. Each refusal is keyed by
                    // interval key with the gate's reason.
                    val firstValidMissedStart =
                        if (startGate == null) {
                            mapOf()
                        } else {
                            candidateBeforeGate
                                .filter {
                                    it.firstValidFrameMs == null &&
                                        it.segments.isEmpty()
                                }
                                .mapNotNull { interval ->
                                    gateRefusal(interval)?.let { interval.key to it }
                                }
                                .toMap()
                        }
                    val candidates =
                        candidateBeforeGate.filterNot {
                            it.key in firstValidMissedStart
                        }
                    // Only previews that are due now and belong to this execution are considered.
                    val previewsConsidered = snapshot.previews.values.filter {
                        it.due(now) && it.executionId == event.executionId
                    }
                    // Only OPENING leases consult the preview gate. A refused lease is stopped
                    // with the gate's reason and not made LIVE.
                    val previewStartRefused = if (previewStartGate == null) {
                        mapOf()
                    } else {
                        previewsConsidered
                            .filter { it.state == PreviewLeaseState.OPENING }
                            .mapNotNull { lease -> previewGateRefusal(lease)?.let { lease.key to it } }
                            .toMap()
                    }
                    val coveredPreviews =
                        previewsConsidered.filterNot { it.key in previewStartRefused }
                    // A covered lease changes unless it is already LIVE on this frame's stream.
                    val previewTransition =
                        coveredPreviews.any {
                            !(
                                it.streamId == event.streamId &&
                                    it.state == PreviewLeaseState.LIVE
                            )
                        }
                    // An interval completes here when this is its first valid frame, or when a
                    // newly opened stream does not yet serve it.
                    val newlyCompletedExact = candidates.filter {
                        it.firstValidFrameMs == null ||
                            (opened != null && unservedBy(it, event.streamId))
                    }
                    val newlyCrossedPlanned =
                        candidates.filter {
                            crossesStart(it, frameElapsed)
                        }
                            .map { it.key }
                            .toHashSet()
                    // With nothing changed, a recording frame is persisted at most every five seconds.
                    if (previous.phase == SensorPhase.RECORDING &&
                        newlyCompletedExact.isEmpty() &&
                        newlyCrossedPlanned.isEmpty() &&
                        !previewTransition &&
                        firstValidMissedStart.isEmpty() &&
                        previewStartRefused.isEmpty() &&
                        frameElapsed - (previous.lastValidFrameMs ?: 0L) < 5_000L
                    ) return@update snapshot to Unit
                    // For example, if the last persisted frame was at 10_000 and nothing else
                    // changed, a frame at 14_999 is skipped and one at 15_000 writes revision + 1.
                    val next =
                        previous.copy(
                            revision = previous.revision + 1,
                            phase = SensorPhase.RECORDING,
                            cameraBootId = event.cameraBootId,
                            lastValidFrameMs = frameElapsed,
                        )
                    val updated =
                        coveredPreviews.associate { lease ->
                            lease.key to lease.copy(
                                state = PreviewLeaseState.LIVE,
                                streamId = event.streamId,
                            )
                        }
                    val refusedPreviews = previewsConsidered.filter {
                        it.key in previewStartRefused
                    }.associate {
                        it.key to it.end(
                            PreviewLeaseState.STOPPED,
                            now,
                            previewStartRefused.getValue(it.key),
                        )
                    }
                    // Refused keys were removed from coveredPreviews, so the two maps never
                    // overwrite each other.
                    var output = snapshot.copy(state = next, previews = snapshot.previews + updated + refusedPreviews)
                    candidates.forEach { interval ->
                        val ownedSegments =
                            if (opened == null) {
                                interval.segments
                            } else {
                                servedBy(
                                    interval,
                                    streamId = event.streamId,
                                    recorderExecutionId = event.recorderExecutionId,
                                    bootId = event.cameraBootId,
                                    afterElapsed = participationStart(
                                        interval,
                                        event.recorderExecutionId,
                                        event.cameraBootId,
                                        opened,
                                    ),
                                )
                            }
                        val (ties, starts) =
                            tiesWithout(interval) { recording ->
                                recording == event.recorderExecutionId &&
                                    ownedSegments.any { it.executionId == recording }
                            }
                        // For example, with plannedStartMs 1_000 and boundaryUncertaintyMs 200, a
                        // first frame at 1_250 sets startCovered, but a first frame at 1_150 does
                        // not unless the frame crosses the planned start. A null uncertainty
                        // counts as 0.
                        output =
                            output.copy(
                                intervals =
                                    output.intervals +
                                        (
                                            interval.key to
                                                interval.copy(
                                                    firstValidFrameMs = interval.firstValidFrameMs ?: frameElapsed,
                                                    lastValidFrameMs = frameElapsed,
                                                    startCovered =
                                                        interval.hasMissingStart ||
                                                            (interval.firstValidFrameMs == null && frameElapsed > checkedAdd(interval.plannedStartMs!!, interval.boundaryUncertaintyMs ?: 0L)) ||
                                                            interval.key in newlyCrossedPlanned,
                                                    segments = ownedSegments,
                                                    ties = ties,
                                                    starts = starts,
                                                    revision = next.revision,
                                                )
                                            ),
                            )
                    }
                    // Intervals refused by the start gate are revoked in the same update.
                    var terminal = output
                    // Revocation runs after the candidate writes, in the same update. Refused
                    // intervals were excluded from candidates, so they are never written as
                    // started.
                    if (firstValidMissedStart.isNotEmpty()) {
                        terminal = revokeUnstarted(
                            terminal,
                            firstValidMissedStart,
                            event.executionId,
                        )
                    }
                    return@update terminal to Unit
                }
                is RecorderEvent.Stopped -> {
                    if (previous.phase !in
                        setOf(
                            SensorPhase.STOP_REQUESTED,
                            SensorPhase.START_REQUESTED,
                            SensorPhase.RECORDING,
                        )
                    ) return@update snapshot to Unit
                    // A start still owed retirement is revoked and withdrawn instead of failed.
                    if (owesRetirement(previous)) {
                        safety {
                            activeStart?.takeIf { it.executionId == event.executionId }?.revoke()
                        }
                        return@update withdrawnStart(snapshot, event.executionId) to Unit
                    }
                    // A stop is expected when it was requested or the stop is undurable. An
                    // expected stop goes to IDLE with intervals and previews unchanged. Any other
                    // stop fails the active intervals and previews.
                    val expected =
                        previous.phase == SensorPhase.STOP_REQUESTED ||
                            undurableStop
                    val phase = if (expected) SensorPhase.IDLE else SensorPhase.FAILED
                    val updated =
                        previous.copy(
                            revision = previous.revision + 1,
                            phase = phase,
                            failureReason = if (expected) null else "unexpected_sensor_stop",
                        )
                    if (!expected) endMeetingPublishes("unexpected_sensor_stop")
                    snapshot.copy(
                        state = updated,
                        intervals = if (expected) snapshot.intervals else failActive(snapshot, updated.revision),
                        previews =
                            if (expected) {
                                snapshot.previews
                            } else {
                                endPreviews(
                                    snapshot,
                                    PreviewLeaseState.FAILED,
                                    now,
                                    "unexpected_sensor_stop",
                                )
                            },
                    ) to Unit
                }
                is RecorderEvent.Failed -> {
                    // STOP_REQUESTED is not in this set, so a failure that arrives during a
                    // requested stop still fails the sensor.
                    if (previous.phase in
                        setOf(
                            SensorPhase.IDLE,
                            SensorPhase.FAILED,
                            SensorPhase.RECOVERING,
                        )
                    ) return@update snapshot to Unit
                    // A start still owed retirement is revoked and withdrawn instead of failed.
                    if (owesRetirement(previous)) {
                        safety {
                            activeStart?.takeIf { it.executionId == event.executionId }?.revoke()
                        }
                        return@update withdrawnStart(snapshot, event.executionId) to Unit
                    }
                    val next = previous.revision + 1
                    val converged =
                        safety {
                            activeStart?.takeIf {
                                it.executionId == event.executionId
                            }
                        }
                    // A microphone failure at start stops the sensor so the start can be retried without audio.
                    val microphoneRetry =
                        previous.phase == SensorPhase.START_REQUESTED &&
                            microphoneFailedAtStart(event.reason) &&
                            !undurableStop &&
                            converged?.let { it.isValid() && it.selection.plan.audioEnabled } == true
                    // A microphone retry writes only STOP_REQUESTED and leaves intervals and
                    // previews untouched; the start is revoked after the update commits, through
                    // the fallback.
                    if (microphoneRetry) {
                        fallback = converged
                        return@update snapshot.copy(
                            state = previous.copy(revision = next, phase = SensorPhase.STOP_REQUESTED),
                        ) to Unit
                    }
                    // This is reached only when no retirement is owed and no microphone retry
                    // applies.
                    endMeetingPublishes("capture_failed")
                    snapshot.copy(
                        state =
                            previous.copy(
                                revision = next,
                                phase = SensorPhase.FAILED,
                                failureReason = FailureToken.of(event.reason, "capture_failed"),
                            ),
                        intervals = failActive(snapshot, next),
                        previews =
                            endPreviews(
                                snapshot,
                                PreviewLeaseState.FAILED,
                                now,
                                "capture_failed",
                            ),
                    ) to Unit
                }
            }
        }
        // This runs only after the journal update has committed, and only with the value set by
        // the pass that committed.
        retiring?.let(::retiredCommitted)
        keep(stagedMembership)
        // Revoke the failed start and remember that the next start runs without the microphone.
        fallback?.let {
            safety {
                it.revoke()
            }
            withoutMicrophoneAfter = it.executionId
            try {
                // The fallback is set only in the Failed branch, so this cast always holds.
                diagnostics(
                    "microphone_fallback",
                    mapOf(
                        "executionId" to it.executionId,
                        "reason" to (event as RecorderEvent.Failed).reason,
                    ),
                )
            } catch (e: Exception) {
                // Diagnostics must not interrupt the fallback.
            }
        }
        // advance runs only after the journal commit and the fallback revocation.
        advance(now)
    }
}
