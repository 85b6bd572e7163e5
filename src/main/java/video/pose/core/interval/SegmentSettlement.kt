package video.pose.core.interval

import kotlinx.coroutines.yield

/**
 * Settles intervals whose open segments' streams, or whose unreconciled executions, have ended.
 *
 * Per settlement pass, every unsettled segment's stream is resolved once through [StreamTails.ofStream]
 * (memoized across intervals) and every unreconciled execution through [StreamTails.ofExecution]. An
 * interval settles when [IntervalExecution.settledBy] accepts the ended answers known so far. Any
 * [StreamTailAnswer.Retry] answer settles nothing and is reported through [Pass.retry].
 */
class SegmentSettlement(
    private val journal: CameraJournal,
    private val tails: StreamTails
) {
    /**
     * The outcome of one pass: how many interval records settled, and whether any stream or execution
     * answer asked for a retry.
     */
    data class Pass(val settled: Int, val retry: Boolean)

    /**
     * Runs one settlement pass over every interval with an unsettled segment or an unreconciled execution,
     * in (sessionId, runId) order.
     */
    suspend fun pass(): Pass {
        /**
         * Memoized for this pass only. A Retry answer is cached too, so a stream or execution is
         * asked at most once per pass.
         */
        val streamAnswers = HashMap<String, StreamTailAnswer>()
        val executionAnswers = HashMap<Long, StreamTailAnswer>()
        var settled = 0
        // Page through the unsettled intervals in key order, resuming after the last key of the previous page.
        var afterKey: RunKey? = null
        while (true) {
            val page = journal.read(CameraJournalScope(unsettledSegments = true, unsettledAfter = afterKey))
                .intervals.values
                .filter { it.hasUnsettledWork() && (afterKey == null || compare(it.key, afterKey) > 0) }
                .sortedWith(::compare)
            if (page.isEmpty()) break
            for (record in page) {
                for (segment in record.segments) {
                    // Segments whose stream already has an end need no port call.
                    if (segment.streamEnd == null && segment.streamId !in streamAnswers) {
                        streamAnswers[segment.streamId] = tails.ofStream(segment.streamId)
                    }
                }
                for (executionId in record.unreconciledExecutions) {
                    if (executionId !in executionAnswers) executionAnswers[executionId] = tails.ofExecution(executionId)
                }
                // Rebuilt per record so answers gathered for earlier intervals also count. Retry
                // answers and Ended answers without a tail are left out.
                val currentStreams = streamAnswers.mapNotNull { (id, a) -> (a as? StreamTailAnswer.Ended)?.tail?.let { id to it } }.toMap()
                val currentExecutions = executionAnswers.mapNotNull { (id, a) -> (a as? StreamTailAnswer.Ended)?.let { id to it } }.toMap()
                // A cheap check against the earlier read; the update below checks again before
                // writing.
                if (record.settledBy(currentStreams, currentExecutions) == null) continue
                val settledNow = journal.update(CameraJournalScope(runKey = record.key)) { state ->
                    // Re-derive from the current state rather than trusting the earlier read.
                    val current = state.intervals[record.key] ?: return@update state to false
                    val settling = current.settledBy(currentStreams, currentExecutions) ?: return@update state to false
                    // One settlement bumps the journal revision and stamps it on the interval. For
                    // example, revision 7 makes both 8.
                    val next = state.state.revision + 1
                    state.copy(
                        state = state.state.copy(revision = next),
                        intervals = state.intervals + (record.key to settling.copy(revision = next))
                    ) to true
                }
                if (settledNow) settled++
                // Yield between settled intervals so a pass never runs the whole drain inside one dispatcher turn.
                yield()
            }
            // Records skipped by `continue` still advance the cursor, so they are not revisited in
            // this pass. The key filter also drops them if the read returns them again.
            afterKey = page.last().key
        }
        /**
         * Retry is reported even when other intervals settled.
         */
        val retry = (streamAnswers.values + executionAnswers.values).any { it == StreamTailAnswer.Retry }
        return Pass(settled, retry)
    }

    /**
     * An interval has settlement work while any execution is unreconciled or any bound stream is live:
     * everything else is skipped without a port call.
     */
    private fun IntervalExecution.hasUnsettledWork(): Boolean =
        unreconciledExecutions.isNotEmpty() || segments.any { it.streamEnd == null }

    private fun compare(a: RunKey, b: RunKey): Int =
        compareValuesBy(a, b, { it.sessionId }, { it.runId })

    private fun compare(a: IntervalExecution, b: IntervalExecution): Int = compare(a.key, b.key)
}
