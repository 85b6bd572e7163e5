package video.pose.core.interval

/**
 * A [CameraJournal] that adjusts every update before the delegate stores it: a written end
 * may only move inward against the stored one, a start leaving acceptance is marked as
 * reached, and an interval that ended at a known time gets its open segments closed at
 * that end.
 */
class SegmentClosingJournal(private val delegate: CameraJournal) : CameraJournal {

    override suspend fun read(): CameraSnapshot = delegate.read()

    /**
     * The block sees the stored snapshot, and that same snapshot is the baseline every written
     * interval is adjusted against.
     */
    override suspend fun <T> update(block: (CameraSnapshot) -> Pair<CameraSnapshot, T>): T =
        delegate.update { before -> closed(before, block(before)) }

    override suspend fun read(scope: CameraJournalScope): CameraSnapshot = delegate.read(scope)

    override suspend fun <T> update(
        scope: CameraJournalScope,
        block: (CameraSnapshot) -> Pair<CameraSnapshot, T>,
    ): T = delegate.update(scope) { before -> closed(before, block(before)) }

    private fun <T> closed(
        before: CameraSnapshot,
        result: Pair<CameraSnapshot, T>,
    ): Pair<CameraSnapshot, T> {
        val (after, answer) = result
        val intervals = after.intervals.mapValues { (key, written) ->
            val essential = settleStart(key, before, inward(key, before, written))
            val end = essential.desiredEndMs
            // Intervals equal to the stored one, not yet ended, without an end or with a pending
            // boundary pass through unchanged.
            if (essential == before.intervals[key] || essential.status !in ENDED_AT_A_KNOWN_TIME ||
                end == null || essential.boundaryPending) {
                essential
            } else {
                val last = essential.segments.lastIndex
                val segments = essential.segments.mapIndexed { index, segment ->
                    // A segment is never closed before its own start.
                    val close = maxOf(end, segment.fromElapsedMs)
                    when {
                        // Only segments on the interval's mapped boot are touched.
                        segment.bootId != essential.mappedBootId -> segment
                        segment.toElapsedMs == null ->
                            if (index == last || essential.outputGroup != null) {
                                segment.copy(toElapsedMs = close)
                            } else {
                                segment
                            }
                        // With end 5000, a segment 4000..6000 becomes 4000..5000; one starting at
                        // 6000 closes at 6000.
                        segment.toElapsedMs > close -> segment.copy(toElapsedMs = close)
                        else -> segment
                    }
                }
                if (segments == essential.segments) {
                    essential
                } else {
                    essential.copy(segments = segments)
                }
            }
        }
        // An unchanged result keeps the original instance.
        return (if (intervals == after.intervals) after else after.copy(intervals = intervals)) to answer
    }

    private companion object {
        val ENDED_AT_A_KNOWN_TIME =
            setOf(IntervalStatus.ENDED, IntervalStatus.EXPIRED, IntervalStatus.INTERRUPTED,
                IntervalStatus.CANCELLED)
    }

    /**
     * The bounds a write adopts against the stored ones on the same boot: an end may only
     * move inward, and a stored boundary uncertainty is kept unless the written one is at
     * least as large.
     */
    private fun inward(
        key: RunKey,
        before: CameraSnapshot,
        written: IntervalExecution,
    ): IntervalExecution {
        val was = before.intervals[key] ?: return written
        // Without a known stored boot, or across boots, the write is taken as it is.
        if (was.mappedBootId == null || was.mappedBootId != written.mappedBootId) return written
        val end = if (was.desiredEndMs == null || written.desiredEndMs == null) {
            written.desiredEndMs
        } else {
            // Stored 9000 and written 12000 keep 9000; a null on either side takes the written
            // end.
            minOf(was.desiredEndMs, written.desiredEndMs)
        }
        val bound = if (was.boundaryUncertaintyMs == null) {
            written.boundaryUncertaintyMs
        } else {
            // A null written value counts as -1, so the stored one stays: stored 200 and written
            // 150 or null keep 200, written 300 wins.
            if ((written.boundaryUncertaintyMs ?: -1L) < was.boundaryUncertaintyMs) {
                was.boundaryUncertaintyMs
            } else {
                written.boundaryUncertaintyMs
            }
        }
        return if (end == written.desiredEndMs && bound == written.boundaryUncertaintyMs) {
            written
        } else {
            written.copy(desiredEndMs = end, boundaryUncertaintyMs = bound)
        }
    }

    private fun settleStart(
        key: RunKey,
        before: CameraSnapshot,
        written: IntervalExecution,
    ): IntervalExecution {
        val was = before.intervals[key] ?: return written
        // Applies only when a write moves an interval out of ACCEPTED to a status other than
        // PENDING_TIME, with its start still undecided.
        if (was.status != IntervalStatus.ACCEPTED || written.status == IntervalStatus.ACCEPTED ||
            written.status == IntervalStatus.PENDING_TIME || !written.startUndecided()) return written
        val start = written.plannedStartMs ?: return written
        // While the boundary pends the start counts as reached; otherwise only an end
        // past the planned start reaches it.
        val reached = written.boundaryPending || (written.desiredEndMs ?: Long.MAX_VALUE) > start
        // Planned start 1000 with end 1000 is not reached; end 1001 or no end reaches it.
        return if (reached) written.copy(hasMissingStart = true) else written
    }

}
