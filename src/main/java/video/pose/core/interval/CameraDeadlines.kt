/*
 * Computes the earliest elapsed-time deadline from three sources: accepted intervals mapped to the
 * current boot, preview leases that need capture, and unended meeting leases. Every candidate goes
 * through a local minimum. The scan also tracks whether any recording demand exists and whether
 * any of it is unserved. Once the scan ends, a mismatch between that demand and the sensor phase
 * forces an immediate deadline. The result is never earlier than now, and null means nothing is
 * scheduled.
 */
package video.pose.core.interval

/** Computes the next elapsed-time deadline at which the coordinator should advance. */
object CameraDeadlines {

    fun next(
        snapshot: CameraSnapshot,
        now: CameraInstant,
        meetings: Collection<MeetingPublishLease> = emptyList(),
    ): Long? {
        var earliest: Long? = null
        var recordingDemand = false
        var unservedDemand = false
        // Keeps the smallest deadline seen so far; the first call seeds it.
        fun consider(deadline: Long) {
            earliest = earliest?.coerceAtMost(deadline) ?: deadline
        }
        snapshot.intervals.values.forEach { interval ->
            if (
                interval.status != IntervalStatus.ACCEPTED ||
                interval.mappedBootId != now.bootId
            ) {
                return@forEach
            }
            val start = interval.plannedStartMs ?: return@forEach
            val end = interval.desiredEndMs ?: return@forEach
            val uncertainty = interval.boundaryUncertaintyMs ?: return@forEach
            // Saturating add: an end of Long.MAX_VALUE-5 with uncertainty 10 yields Long.MAX_VALUE
            // instead of wrapping negative.
            val endWithUncertainty = if (end > Long.MAX_VALUE - uncertainty) {
                Long.MAX_VALUE
            } else {
                end + uncertainty
            }
            val prestartAt = Prestart.opensAtMs(interval.plan, start, uncertainty)
            consider(endWithUncertainty)
            // The end deadline is still scheduled, but an interval with pending time mapping adds
            // no prestart wakeup and no demand.
            if (interval.timeMappingPending) return@forEach
            when {
                // Before the prestart opening only that opening is awaited; inside the window
                // demand is raised; past the widened end nothing happens.
                now.elapsedMs < prestartAt -> consider(prestartAt)
                now.elapsedMs < endWithUncertainty -> {
                    recordingDemand = true
                    if (interval.firstValidFrameMs == null) unservedDemand = true
                }
            }
        }
        snapshot.previews.values.forEach { lease ->
            if (!lease.needsCapture) return@forEach
            if (lease.cameraBootId != now.bootId) {
                // A lease captured under another boot needs attention right away.
                consider(now.elapsedMs)
            } else {
                consider(lease.expiresElapsedMs)
                if (lease.due(now)) {
                    recordingDemand = true
                    if (lease.state == PreviewLeaseState.OPENING) unservedDemand = true
                }
            }
        }
        meetings.forEach { meeting ->
            if (meeting.ended) return@forEach
            if (!meeting.due(now, snapshot.state)) {
                consider(now.elapsedMs)
                return@forEach
            }
            consider(meeting.expiresElapsedMs)
            recordingDemand = true
        }
        // Phase mismatches with demand are resolved immediately rather than waiting.
        if (recordingDemand && snapshot.state.phase == SensorPhase.IDLE) consider(now.elapsedMs)
        if (
            !recordingDemand &&
            (
                snapshot.state.phase in setOf(
                    SensorPhase.START_REQUESTED,
                    SensorPhase.RECORDING,
                )
                )
        ) {
            consider(now.elapsedMs)
        }
        if (
            unservedDemand &&
            snapshot.state.phase == SensorPhase.RECORDING
        ) {
            consider(now.elapsedMs)
        }
        // Past deadlines are clamped up to now.
        return earliest?.coerceAtLeast(now.elapsedMs)
    }

    fun pendingExpiry(snapshot: CameraSnapshot, now: CameraInstant): Long? =
        snapshot.intervals.values
            .mapNotNull { it.pendingExpiryDueAt(now) }
            .minOrNull()
            ?.coerceAtLeast(now.elapsedMs)

}
