package video.pose.core.interval

internal class CameraCoordinator(
    val cameraId: String,
    private val mapper: IntervalTimeMapper,

) {
    private fun microphoneFailedAtStart(reason: String): Boolean =
        reason == "microphone_unavailable" ||
            reason == "audio_not_captured" ||
            reason == "audio_start_failed" ||
            reason.startsWith("audio_start_failed:")

    internal fun begin(
        before: CameraSnapshot,
        command: BeginInterval,
        now: CameraInstant,
    ): Pair<CameraSnapshot, IntervalCommandResult> {
        val plan = command.plan
        // Plans issued before the latest stop are refused, because stop sets the fence to its own
        // revision. The `!!` throws if the plan has no entry for this camera.
        if ((plan.cameraRevisionSeen[cameraId]!!) < before.state.stopFenceRevision) {
            return refused(before, "stale_camera_revision")
        }
        val existing = before.intervals[plan.key]
        if (existing != null) {
            if (!existing.plan.sameFrozenContent(plan)) return refused(before, "plan_content_conflict")
            // A replay with identical content is answered from the stored record without a new
            // revision. PENDING_TIME falls through so the mapping is retried. Any other status,
            // including an end tombstone, refuses a begin.
            if (existing.status != IntervalStatus.PENDING_TIME) {
                return if (existing.status == IntervalStatus.ACCEPTED) {
                    before to IntervalCommandResult(CommandDisposition.ACCEPTED, revision = before.state.revision, intervalRevision = existing.revision)
                } else {
                    refused(before, "interval_closed")
                }
            }
        }
        val startMapping = mapper.map(plan.riderDeviceId, plan.plannedStart, now.bootId)
        val endMapping = mapper.map(plan.riderDeviceId, plan.plannedEnd, now.bootId)
        if (startMapping == null || endMapping == null) {
            // A retried pending interval that still cannot be mapped leaves the snapshot and its
            // revision unchanged.
            if (existing != null) return before to IntervalCommandResult(CommandDisposition.PENDING_TIME, "clock_mapping_unavailable", revision = before.state.revision, intervalRevision = existing.revision)
            val revision = before.state.revision + 1
            val execution = IntervalExecution(
                plan.key, cameraId, plan, plan.revision, null, null, null, null, null,
                status = IntervalStatus.PENDING_TIME,
                lastCommandRevision = revision,
                bootId = now.bootId,
                firstSeenElapsedMs = now.elapsedMs,
            )
            return withInterval(before, execution, revision) to IntervalCommandResult(CommandDisposition.PENDING_TIME, "clock_mapping_unavailable", revision = revision, intervalRevision = revision)
        }

        // The wider of the two uncertainties is applied to both boundaries.
        val uncertainty = maxOf(startMapping.uncertaintyMs, endMapping.uncertaintyMs)
        val revision = before.state.revision + 1
        val maxEnd = checkedAdd(endMapping.elapsedMs, uncertainty)
        // For example, an end at 10_000 with uncertainty 200 is expired from now 10_200 onward.
        val expired = now.elapsedMs >= maxEnd
        val execution = IntervalExecution(
            key = plan.key,
            cameraId = cameraId,
            plan = plan,
            acceptedPlanRevision = plan.revision,
            mappedBootId = now.bootId,
            mappedStartMs = startMapping.elapsedMs,
            plannedEndMs = endMapping.elapsedMs,
            desiredEndMs = endMapping.elapsedMs,
            boundaryUncertaintyMs = uncertainty,
            status = if (expired) IntervalStatus.EXPIRED else IntervalStatus.ACCEPTED,
            endReason = if (expired) IntervalEndReason.MAX_DURATION else null,
            computedBeforeStartup = before.state.phase != SensorPhase.RECORDING && now.elapsedMs > checkedAdd(startMapping.elapsedMs, uncertainty),
            lastCommandRevision = revision,
        )
        val next = withInterval(before, execution, revision)
        // An expired window is still stored as EXPIRED so that replays see it, but the caller gets
        // REFUSED.
        return next to IntervalCommandResult(if (expired) CommandDisposition.REFUSED else CommandDisposition.ACCEPTED, if (expired) "window_expired" else null, revision = revision, intervalRevision = revision)
    }

    internal fun end(
        before: CameraSnapshot,
        command: EndInterval,
        now: CameraInstant,
    ): Pair<CameraSnapshot, IntervalCommandResult> {
        val plan = command.plan
        val existing = before.intervals[plan.key]
        if (existing != null && !existing.plan.sameFrozenContent(plan)) return refused(before, "plan_content_conflict")
        // Ends are ordered by plan revision. A lower revision is refused, and an equal one is an
        // idempotent replay only when the whole plan is identical.
        if (existing != null && plan.revision < existing.acceptedPlanRevision) return refused(before, "stale_plan_revision")
        if (existing != null && plan.revision == existing.acceptedPlanRevision) {
            return if (existing.plan == plan) {
                before to IntervalCommandResult(CommandDisposition.ACCEPTED, revision = before.state.revision, intervalRevision = existing.revision)
            } else {
                refused(before, "plan_revision_conflict")
            }
        }
        // An existing interval keeps the boot it was mapped on, so the early end is on the same
        // elapsed clock as its other times. The `!!` throws when the plan has no early end.
        val bootId = existing?.mappedBootId ?: now.bootId
        val earlyMapping = mapper.map(plan.riderDeviceId, plan.earlyEnd!!, bootId)
        val endMapping = mapper.map(plan.riderDeviceId, plan.plannedEnd, bootId)
        // The earlier of the early end and the planned end wins. If either cannot be mapped the
        // result is null, and alignment is then marked unknown.
        val desired = if (earlyMapping != null && endMapping != null) minOf(earlyMapping.elapsedMs, endMapping.elapsedMs) else null
        if (existing == null) {
            // An end without a prior begin leaves a cancelled tombstone so a later begin is refused.
            val revision = before.state.revision + 1
            val tombstone = IntervalExecution(
                key = plan.key,
                cameraId = cameraId,
                plan = plan,
                acceptedPlanRevision = plan.revision,
                mappedBootId = bootId,
                mappedStartMs = null,
                plannedEndMs = endMapping?.elapsedMs,
                desiredEndMs = desired,
                boundaryUncertaintyMs = earlyMapping?.uncertaintyMs,
                status = IntervalStatus.CANCELLED,
                endReason = IntervalEndReason.RIDER_END,
                endAlignmentUnknown = desired == null,
                lastCommandRevision = revision,
            )
            return withInterval(before, tombstone, revision) to IntervalCommandResult(CommandDisposition.ACCEPTED, revision = revision, intervalRevision = revision)
        }
        // An end may only shorten the interval, never push its end later.
        if (desired != null && existing.desiredEndMs != null && desired > existing.desiredEndMs) return refused(before, "end_would_extend")
        val revision = before.state.revision + 1
        val updated = existing.copy(
            plan = plan,
            acceptedPlanRevision = plan.revision,
            desiredEndMs = desired ?: existing.desiredEndMs,
            boundaryUncertaintyMs = maxOf(existing.boundaryUncertaintyMs ?: 0L, earlyMapping?.uncertaintyMs ?: 0L),
            status = if (existing.status in setOf(IntervalStatus.CANCELLED, IntervalStatus.INTERRUPTED, IntervalStatus.FAILED)) existing.status else IntervalStatus.ENDED,
            endReason = if (existing.status == IntervalStatus.INTERRUPTED || existing.status == IntervalStatus.FAILED) existing.endReason else IntervalEndReason.RIDER_END,
            endAlignmentUnknown = desired == null,
            lastCommandRevision = revision,
            bootId = null,
            firstSeenElapsedMs = null,
        )
        return withInterval(before, updated, revision) to IntervalCommandResult(CommandDisposition.ACCEPTED, revision = revision, intervalRevision = revision)
    }

    internal fun stop(before: CameraSnapshot, now: CameraInstant): Pair<CameraSnapshot, IntervalCommandResult> {
        val revision = before.state.revision + 1
        val intervals = before.intervals.mapValues { (_, interval) ->
            if (interval.status == IntervalStatus.ACCEPTED || interval.status == IntervalStatus.PENDING_TIME) {
                // Elapsed times are comparable only within one boot. On another boot the desired
                // end is left as it was, and alignment is marked unknown.
                val sameBoot = interval.mappedBootId == now.bootId
                interval.copy(
                    status = IntervalStatus.INTERRUPTED,
                    endReason = IntervalEndReason.CAMERA_STOP,
                    desiredEndMs = if (sameBoot) minOf(now.elapsedMs, interval.desiredEndMs ?: now.elapsedMs) else interval.desiredEndMs,
                    endAlignmentUnknown = !sameBoot,
                    lastCommandRevision = revision,
                    bootId = null,
                    firstSeenElapsedMs = null,
                )
            } else interval
        }
        // The fence makes every later begin that carries an older camera revision fail the check
        // in begin.
        val state = before.state.copy(
            revision = revision,
            stopFenceRevision = revision,
        )
        val leases = endPreviews(before, PreviewLeaseState.STOPPED, now, "camera_stop")
        val next = before.copy(state = state, intervals = intervals, previewLeases = leases)
        return next to IntervalCommandResult(CommandDisposition.ACCEPTED, revision = revision)
    }

    /**
     * A refusal never changes the snapshot or its revision.
     */
    internal fun refused(before: CameraSnapshot, reason: String): Pair<CameraSnapshot, IntervalCommandResult> =
        before to IntervalCommandResult(CommandDisposition.REFUSED, reason, revision = before.state.revision)

    /**
     * Replaces any record under the same key and advances the snapshot revision.
     */
    private fun withInterval(snapshot: CameraSnapshot, interval: IntervalExecution, revision: Long): CameraSnapshot =
        snapshot.copy(state = snapshot.state.copy(revision = revision), intervals = snapshot.intervals + (interval.key to interval))

    private fun failActive(before: CameraSnapshot, revision: Long): Map<RunKey, IntervalExecution> =
        before.intervals.mapValues { (_, interval) ->
            if (interval.status == IntervalStatus.ACCEPTED) {
                interval.copy(status = IntervalStatus.FAILED, endReason = IntervalEndReason.CAPTURE_FAILURE, lastCommandRevision = revision)
            } else {
                interval
            }
        }
}
