/*
 * Projects a run plan plus per-camera command, execution, sensor and clip evidence into one view
 * for the rider. Time checks are conservative: elapsed plan time is widened by the uncertainty in
 * both directions, so a boundary only counts as crossed when every possible time is past it. Each
 * target camera gets its own phase from its evidence, then the overall phase is picked from those
 * target views by an ordered when, where earlier branches win. Evidence naming the wrong camera,
 * run or plan content fails a require check instead of being ignored.
 */
package video.pose.core.projection

import video.pose.core.interval.BeginInterval
import video.pose.core.interval.CommandDisposition
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.RunPlan
import video.pose.core.interval.SensorPhase

/** Adds two values, clamping to [Long.MAX_VALUE] instead of overflowing. */
internal fun saturatingAdd(a: Long, b: Long): Long =
    if (Long.MAX_VALUE - a < b) Long.MAX_VALUE else a + b

/**
 * Holds no state; project depends only on its arguments.
 */
class RiderProjection {
    fun project(
        plan: RunPlan,
        time: RiderProjectionTime,
        cameraEvidence: Map<String, RiderCameraEvidence>,
        clipEvidence: Map<String, RiderClipEvidence>
    ): RiderView {
        // Evidence for a camera outside the plan's targets throws; a target with no evidence is
        // allowed and gets an empty bundle.
        require(cameraEvidence.keys.all(plan.targetCameraIds::contains))
        require(clipEvidence.keys.all(plan.targetCameraIds::contains))
        // Null elapsed means the clock cannot be related to the plan, as produced by
        // RiderProjectionTime.sameBoot on a boot mismatch.
        val elapsed = time.planElapsedMs
        val plannedStart = plan.plannedStart.elapsedMs
        val plannedEnd = plan.plannedEnd.elapsedMs
        // An early end only shortens the window when it was taken on the plan's boot.
        val earlyEndMs = plan.earlyEnd?.takeIf { it.bootId == plan.created.bootId }?.elapsedMs
        // The earlier of the planned end and a same-boot early end; e.g. planned 60000 with early
        // end 45000 gives 45000.
        val effectiveEnd = minOf(
            plannedEnd,
            earlyEndMs ?: plannedEnd
        )
        // An early end at or before the planned start means the run was closed before it could
        // begin.
        val closedBeforeStart = earlyEndMs != null &&
            earlyEndMs <= plannedStart
        // Any early end closes the final window, even one from another boot that does not shorten
        // effectiveEnd.
        val finalWindowClosed = plan.earlyEnd != null || (
            elapsed != null &&
                (elapsed - time.uncertaintyMs) >= plannedEnd
            )
        // Needs the latest possible time to still be below the start; e.g. elapsed 9000,
        // uncertainty 500, start 10000 gives 9500 < 10000, so countdown.
        val definitelyBeforeStart = elapsed != null &&
            saturatingAdd(elapsed, time.uncertaintyMs) < plannedStart
        // Needs the earliest possible time to have reached the start; with the numbers above
        // neither flag holds. The subtraction cannot underflow because both values are
        // non-negative.
        val definitelyAfterStart = elapsed != null &&
            (elapsed - time.uncertaintyMs) >= plannedStart
        val definitelyAfterEnd = finalWindowClosed ||
            (elapsed != null && (elapsed - time.uncertaintyMs) >= effectiveEnd)
        // True only when the whole uncertainty range lies in [plannedStart, effectiveEnd).
        val definitelyInsideWindow = elapsed != null &&
            definitelyAfterStart &&
            saturatingAdd(elapsed, time.uncertaintyMs) < effectiveEnd

        // Local function so each camera's phase can read the window flags computed above.
        fun target(cameraId: String): RiderTargetView {
            // With no evidence the target ends up WAITING_ACCEPTANCE before the end, UNCONFIRMED
            // after it, or CANCELLED when closed before start.
            val evidence = cameraEvidence[cameraId] ?: RiderCameraEvidence()
            // A recorded begin command must be a BeginInterval for this camera carrying the same
            // frozen plan content.
            evidence.beginResult?.let {
                val command = it.command as? BeginInterval
                require(
                    command != null &&
                        command.cameraId == cameraId &&
                        command.plan.sameFrozenContent(plan)
                )
            }
            // Execution must belong to this camera and run, match the plan content, and have
            // accepted a revision between 1 and the current plan revision.
            evidence.execution?.let {
                require(
                    it.cameraId == cameraId &&
                        it.key == plan.key &&
                        it.plan.sameFrozenContent(plan) &&
                        it.acceptedPlanRevision in 1..plan.revision
                )
            }
            evidence.cameraState?.let { require(it.cameraId == cameraId) }
            val clip = clipEvidence[cameraId]
            clip?.let {
                require(it.cameraId == cameraId && it.runKey == plan.key)
            }
            // Clip evidence from an older plan revision passes validation but is dropped here, so
            // it neither proves media nor sets the clip state.
            val currentClip = clip?.takeIf { it.planRevision == plan.revision }

            val execution = evidence.execution
            // A playable, complete or partial clip on the current revision counts as media proof;
            // a null clip yields false.
            val clipProvesMedia = currentClip?.availability in setOf(
                ClipAvailability.PLAYABLE_PREFIX,
                ClipAvailability.COMPLETE,
                ClipAvailability.PARTIAL
            )
            val frameObserved = execution?.firstValidFrameMs != null ||
                clipProvesMedia
            // True when every valid frame came before the camera's planned start, with the last
            // frame defaulting to the first; e.g. first 900, last null, planned 1000 gives true.
            val preRollOnly = execution?.let {
                val first = it.firstValidFrameMs
                val planned = it.plannedStartMs
                first != null &&
                    planned != null &&
                    (it.lastValidFrameMs ?: first) < planned
            } ?: false
            // Frames seen only in pre-roll do not show the planned interval was recorded, but a
            // media-proving clip does.
            val plannedIntervalObserved = clipProvesMedia ||
                (
                    execution?.firstValidFrameMs != null &&
                        !preRollOnly
                    )
            // Acceptance comes from an ACCEPTED begin disposition or from an execution in a status
            // reached after acceptance, failed ones included.
            val accepted = evidence.beginResult?.result
                ?.disposition == CommandDisposition.ACCEPTED ||
                execution?.status in setOf(
                    IntervalStatus.ACCEPTED,
                    IntervalStatus.ENDED,
                    IntervalStatus.INTERRUPTED,
                    IntervalStatus.FAILED
                )
            // Refusal only counts when nothing contradicts it: no execution and no frame evidence.
            val refused = evidence.beginResult?.result
                ?.disposition == CommandDisposition.REFUSED &&
                execution == null &&
                !frameObserved
            // A failed sensor only fails the target if its state revision is at or after the begin
            // result's camera revision; with no begin revision it never does.
            val sensorFailed = evidence.cameraState?.let {
                it.phase == SensorPhase.FAILED &&
                    accepted &&
                    evidence.beginResult?.result?.cameraRevision
                        ?.let { revision -> it.revision >= revision } == true
            } ?: false
            val failed = execution?.status in setOf(
                IntervalStatus.FAILED,
                IntervalStatus.INTERRUPTED
            ) || sensorFailed ||
                currentClip?.availability == ClipAvailability.FAILED

            // Order matters: failure beats refusal, explicit cancel and expiry come next, then the
            // time checks; e.g. an interrupted execution is FAILED even if frames were observed.
            val phase = when {
                failed -> RiderTargetPhase.FAILED
                refused -> RiderTargetPhase.REFUSED
                execution?.status == IntervalStatus.CANCELLED ->
                    RiderTargetPhase.CANCELLED
                execution?.status == IntervalStatus.EXPIRED ->
                    RiderTargetPhase.UNCONFIRMED
                closedBeforeStart && !plannedIntervalObserved ->
                    RiderTargetPhase.CANCELLED
                // After the end, acceptance or frame evidence means ENDED; with neither the next
                // branch gives UNCONFIRMED.
                definitelyAfterEnd && (accepted || frameObserved) ->
                    RiderTargetPhase.ENDED
                definitelyAfterEnd -> RiderTargetPhase.UNCONFIRMED
                // An ENDED execution counts as ended even while the time window still looks open.
                execution?.status == IntervalStatus.ENDED ->
                    RiderTargetPhase.ENDED
                frameObserved && definitelyInsideWindow ->
                    RiderTargetPhase.RECORDING_OBSERVED
                accepted && definitelyInsideWindow ->
                    RiderTargetPhase.RECORDING_PREDICTED
                accepted -> RiderTargetPhase.ACCEPTED
                else -> RiderTargetPhase.WAITING_ACCEPTANCE
            }
            // cameraRevision prefers the sensor state and falls back to the begin result's
            // revision.
            return RiderTargetView(
                cameraId = cameraId,
                phase = phase,
                accepted = accepted,
                observedFrame = frameObserved,
                clip = currentClip?.availability,
                cameraRevision = evidence.cameraState?.revision
                    ?: evidence.beginResult?.result?.cameraRevision,
                intervalRevision = execution?.revision,
                coverageRevision = currentClip?.coverageRevision
            )
        }

        // Sorting makes target order independent of the plan's id order.
        val targets = plan.targetCameraIds.sorted().map(::target)
        val acceptedAny = targets.any { it.accepted || it.observedFrame }
        val anyClipEvidence = targets.any { it.clip != null }
        val anyRecording = targets.any {
            it.phase == RiderTargetPhase.RECORDING_OBSERVED ||
                it.phase == RiderTargetPhase.RECORDING_PREDICTED
        }
        val allUnrecoverable = targets.all {
            it.phase == RiderTargetPhase.FAILED ||
                it.phase == RiderTargetPhase.REFUSED
        }
        // A target is settled when its clip is in a final state or its phase means no clip will
        // come.
        val allClipTerminal = targets.all {
            it.clip in setOf(
                ClipAvailability.COMPLETE,
                ClipAvailability.PARTIAL,
                ClipAvailability.MISSING,
                ClipAvailability.FAILED
            ) || it.phase in setOf(
                RiderTargetPhase.REFUSED,
                RiderTargetPhase.CANCELLED,
                RiderTargetPhase.UNCONFIRMED,
                RiderTargetPhase.FAILED
            )
        }
        val phaseValue = when {
            // Cancelled only if closed before start and no target has media clip or frame
            // evidence, ignoring frames of targets already CANCELLED.
            closedBeforeStart && targets.none {
                (
                    it.observedFrame &&
                        it.phase != RiderTargetPhase.CANCELLED
                    ) ||
                    it.clip in setOf(
                    ClipAvailability.PLAYABLE_PREFIX,
                    ClipAvailability.COMPLETE,
                    ClipAvailability.PARTIAL
                )
            } -> RiderViewPhase.CANCELLED
            // PLAYABLE needs every target to hold a COMPLETE clip once the window has ended.
            definitelyAfterEnd && allClipTerminal &&
                targets.all { it.clip == ClipAvailability.COMPLETE } ->
                RiderViewPhase.PLAYABLE
            // Some clip is PARTIAL or MISSING, or COMPLETE clips sit beside others; e.g. one
            // COMPLETE target and one REFUSED target with no clip gives PARTIAL_VIDEO.
            definitelyAfterEnd && allClipTerminal &&
                targets.any {
                    it.clip in setOf(
                        ClipAvailability.PARTIAL,
                        ClipAvailability.MISSING
                    ) || it.clip == ClipAvailability.COMPLETE && targets.any { other ->
                        other.clip != ClipAvailability.COMPLETE
                    }
                } ->
                RiderViewPhase.PARTIAL_VIDEO
            // Reached only when no video outcome applied, so all-failed shows even mid-window.
            allUnrecoverable -> RiderViewPhase.FAILED
            // After the end with some sign of recording but unsettled clips, the view waits for
            // video; a WAITING_TRANSFER clip selects the connection variant.
            definitelyAfterEnd && (acceptedAny || anyClipEvidence) ->
                if (targets.any { it.clip == ClipAvailability.WAITING_TRANSFER }) {
                    RiderViewPhase.WAITING_CONNECTION_FOR_VIDEO
                } else {
                    RiderViewPhase.PREPARING_VIDEO
                }
            definitelyAfterEnd -> RiderViewPhase.RECORDING_UNCONFIRMED
            // Without a usable clock only the branches above, which need no elapsed time, can
            // apply.
            elapsed == null -> RiderViewPhase.CLOCK_RECOVERY_NEEDED
            definitelyBeforeStart -> RiderViewPhase.COUNTDOWN
            anyRecording -> RiderViewPhase.RECORDING
            else -> RiderViewPhase.WAITING_RECORDING_CONFIRMATION
        }
        // Remaining times are null after the end or without a clock, and clamp at zero; e.g.
        // elapsed 12000 with start 10000 gives countdown 0.
        return RiderView(
            phase = phaseValue,
            targets = targets,
            acceptedCount = targets.count(RiderTargetView::accepted),
            observedFrameCount = targets.count(RiderTargetView::observedFrame),
            failedCount = targets.count {
                // Refused targets are counted as failures too.
                it.phase == RiderTargetPhase.FAILED ||
                    it.phase == RiderTargetPhase.REFUSED
            },
            remainingCountdownMs = if (!definitelyAfterEnd && elapsed != null) {
                (plannedStart - elapsed).coerceAtLeast(0L)
            } else null,
            remainingWindowMs = if (!definitelyAfterEnd && elapsed != null) {
                (effectiveEnd - elapsed).coerceAtLeast(0L)
            } else null,
            timeUncertaintyMs = time.uncertaintyMs
        )
    }
}
