/*
 * Builds replay views of a combined interval run. Lane bounds are microseconds from the group's
 * timeline origin, and each lane gets an outcome. sources wraps those lanes for one source, and
 * view narrows the run to one source. lanes and sources return null when the run has no output
 * group, while view returns the run unchanged.
 */
package video.pose.core.media

import video.pose.core.interval.IntervalExecution
import video.pose.core.interval.IntervalStatus
import kotlin.math.max

/**
 * Derives combined-run lanes from the source streams and their output group, rooted at the
 * group's own timeline origin. Missing/incomplete lanes remain visible.
 */
object CombinedRuns {
    fun group(run: IntervalExecution): ReplayOutputGroup? =
        run.outputGroup?.let(ReplayOutputGroup::of)

    fun lanes(run: IntervalExecution): List<ReplayLane>? {
        val group = group(run) ?: return null
        // Any status other than ACCEPTED or PENDING_TIME counts as finished; lanes of unfinished
        // runs report RECORDING.
        val terminal = run.status != IntervalStatus.ACCEPTED && run.status != IntervalStatus.PENDING_TIME
        return group.sources.map { binding ->
            val segments = run.segments.filter { it.streamId == binding.streamId }
            val first = segments.firstOrNull()
            val last = segments.lastOrNull()
            val start = first?.let {
                // The time is shifted to the origin, clamped at zero, then scaled to microseconds;
                // fromElapsedMs 1_250 with origin 1_000 gives 250_000.
                max(0L, it.fromElapsedMs - group.timelineOriginElapsedMs) * 1_000L
            }
            val end = last?.toElapsedMs?.let {
                max(0L, it - group.timelineOriginElapsedMs) * 1_000L
            }
            val outcome = when {
                first == null -> ReplayLaneOutcome.MISSING
                !terminal -> ReplayLaneOutcome.RECORDING
                // COMPLETE needs a last segment whose stream end lists no lost entries and a run
                // without failure; a null streamEnd falls to INCOMPLETE.
                last?.streamEnd?.lost?.isEmpty() == true && run.failure == null -> ReplayLaneOutcome.COMPLETE
                else -> ReplayLaneOutcome.INCOMPLETE
            }
            // toUs is raised to at least the start, so a lane never ends before it begins.
            ReplayLane(
                source = if (binding.source == "screen") ReplaySource.SCREEN else ReplaySource.CAMERA,
                cameraId = binding.cameraId,
                streamId = binding.streamId,
                offsetUs = start,
                fromUs = start,
                toUs = end?.let { kotlin.math.max(it, start ?: 0L) },
                outcome = outcome,
            )
        }
    }

    fun sources(run: IntervalExecution, source: ReplaySource): ReplaySourceGroup? {
        val group = group(run) ?: return null
        // The non-null assertion holds because lanes returns null only when group does.
        return ReplaySourceGroup(group, source, lanes(run)!!)
    }

    /** The single-source replay view of [run]: only the chosen source's segments and unreconciled executions. */
    fun view(run: IntervalExecution, source: ReplaySource = ReplaySource.SCREEN): IntervalExecution {
        val group = run.outputGroup ?: return run
        // single throws unless exactly one binding matches the source.
        val binding = group.sources.single { it.source == source.lane.wire }
        // Matching positions are kept so the parallel unreconciledSinceMs list stays aligned; when
        // the two lists differ in length, the timestamps are dropped.
        val indexes = run.unreconciledExecutions.indices.filter { run.unreconciledExecutions[it] == binding.executionId }
        return run.copy(
            segments = run.segments.filter { it.streamId == binding.streamId },
            unreconciledExecutions = indexes.map(run.unreconciledExecutions::get),
            unreconciledSinceMs = if (run.unreconciledSinceMs.size == run.unreconciledExecutions.size) {
                indexes.map(run.unreconciledSinceMs::get)
            } else {
                emptyList()
            },
        )
    }
}
