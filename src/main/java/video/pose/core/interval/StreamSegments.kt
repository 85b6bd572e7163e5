package video.pose.core.interval

/** A stream can be added while fewer than three segments are recorded and none of them
 *  already belongs to it. */
fun IntervalExecution.unservedBy(streamId: String?): Boolean =
    streamId != null && streamId.length <= 64 &&
        segments.size < 3 && segments.all { it.streamId != streamId }

/** The segments with an open segment for [streamId] appended when that stream is not yet
 *  serving this interval. */
fun IntervalExecution.servedBy(
    streamId: String?,
    executionId: Long,
    bootId: String,
    fromElapsedMs: Long,
): List<StreamSegment> = if (unservedBy(streamId)) {
    // unservedBy has already rejected a null streamId, so the assertion cannot throw.
    segments + StreamSegment(streamId!!, executionId, bootId, fromElapsedMs)
} else segments

fun IntervalExecution.servedByExecution(executionId: Long): Boolean =
    executionId in unreconciledExecutions ||
        segments.any { it.executionId == executionId } ||
        outputGroup?.domainExecutionId == executionId

/** Records [executionId] as an unreconciled member since [atElapsedMs]; once three are
 *  tracked, only the coverage overflow flag is set. */
fun IntervalExecution.awaiting(executionId: Long, atElapsedMs: Long): IntervalExecution =
    when {
        // An execution already tracked in any form is left as is, so no id is listed twice.
        executionId in unreconciledExecutions -> this
        segments.any { it.executionId == executionId } -> this
        outputGroup?.domainExecutionId == executionId -> this
        // Starts are realigned first so the new start sits at the same index as its id.
        unreconciledExecutions.size < 3 ->
            copy(
                unreconciledExecutions = unreconciledExecutions + executionId,
                unreconciledSinceMs = membershipStarts() + atElapsedMs.coerceAtLeast(0L),
            )
        // Once the flag is set, later calls return this instance unchanged.
        !coverageOverflow -> copy(coverageOverflow = true)
        else -> this
    }

/** Starts parallel to the unreconciled executions; -1 for each when they are out of step. */
private fun IntervalExecution.membershipStarts(): List<Long> =
    if (unreconciledSinceMs.size == unreconciledExecutions.size) unreconciledSinceMs
    else unreconciledExecutions.map { -1L }

fun IntervalExecution.memberSince(executionId: Long): Long? =
    unreconciledExecutions.indexOf(executionId)
        .takeIf { it >= 0 }
        ?.let(unreconciledSinceMs::getOrNull)
        ?.takeIf { it != -1L }

/**
 * Starts collapse to an empty list when all are -1, e.g. ids [5, 7] with starts [-1, -1] give ([5,
 * 7], []).
 */
fun IntervalExecution.tiesWithout(reconciled: (Long) -> Boolean): Pair<List<Long>, List<Long>> {
    val kept = unreconciledExecutions.zip(membershipStarts()).filterNot { reconciled(it.first) }
    val starts = kept.map { it.second }
    val ids = kept.map { it.first }
    return ids to if (starts.all { it == -1L }) emptyList() else starts
}

/** The later of the stream opening and the membership start, the earliest segment on
 *  [bootId], or the window start on that boot. */
fun IntervalExecution.participationStart(
    executionId: Long,
    bootId: String,
    streamOpenedElapsedMs: Long,
): Long = maxOf(
    streamOpenedElapsedMs,
    memberSince(executionId)
        ?: segments.filter { it.executionId == executionId && it.bootId == bootId }
            .minOfOrNull { it.fromElapsedMs }
        ?: windowOn(bootId)?.first ?: 0L,
    0L,
)

/**
 * On the current boot the end stays open while the boundary is pending.
 */
private fun IntervalExecution.windowOn(bootId: String): Pair<Long, Long?>? =
    if (mappedBootId == bootId) plannedStartMs?.let { it to if (boundaryPending) null else desiredEndMs }
    else priorMappedWindows.lastOrNull { it.bootId == bootId }
        ?.let { it.plannedStartMs to it.desiredEndMs }

private fun IntervalExecution.demandOpensOn(bootId: String): Long? =
    if (mappedBootId != bootId) priorMappedWindows.lastOrNull { it.bootId == bootId }
        ?.let { Prestart.opensAtMs(plan, it.plannedStartMs, it.uncertaintyMs) }
    else demandOpensAtMs()

fun IntervalExecution.settledBy(
    streams: Map<String, StreamTail>,
    executions: Map<Long, StreamTailAnswer.Ended>,
): IntervalExecution? {
    // Close open segments whose stream tail is known.
    val byStream = segments.map { segment ->
        val tail = streams[segment.streamId].takeIf { segment.streamEnd == null }
        tail?.let { segment.closedBy(it) } ?: segment
    }
    val pending = mutableListOf<Long>()
    var overflow = coverageOverflow
    var added: List<StreamSegment> = byStream
    for (executionId in unreconciledExecutions) {
        // Executions with no ended answer stay pending, while an ended one without a tail is
        // dropped.
        val ended = executions[executionId] ?: run { pending += executionId; continue }
        val tail = ended.tail ?: continue
        // Each stream and each execution gets at most one segment.
        if (added.any { it.streamId == tail.streamId || it.executionId == executionId }) continue
        val window = windowOn(tail.bootId)
        val start = participationStart(executionId, tail.bootId, tail.openedElapsedMs)
        val end = minOf(
            tail.picturesSealedElapsedMs ?: Long.MIN_VALUE,
            window?.second ?: Long.MAX_VALUE,
        )
        // Pictures that cannot be recorded as a segment mark the coverage as overflowed.
        if (tail.hasPictures) {
            // These are the same three-segment and 64-character limits that unservedBy applies.
            if (window == null || added.size >= 3 || tail.streamId.length > 64) {
                overflow = true
                continue
            }
            // For example, start 100, demand opening 150 and end 120 add no segment.
            if (maxOf(start, demandOpensOn(tail.bootId) ?: window.first) <= end) {
                added = (added + StreamSegment(tail.streamId, executionId, tail.bootId, start, end, tail.end))
                    .sortedBy { it.executionId }
            }
        }
    }
    // Null means nothing changed, so callers need not store anything.
    if (added == segments && pending == unreconciledExecutions && overflow == coverageOverflow) return null
    val (ties, starts) = tiesWithout { it !in pending }
    return copy(
        segments = added,
        unreconciledExecutions = ties,
        unreconciledSinceMs = starts,
        coverageOverflow = overflow,
    )
}

private fun StreamSegment.closedBy(tail: StreamTail): StreamSegment {
    // The end never precedes the start or extends an earlier end, e.g. from 200, seal 150 and no
    // prior end give 200.
    val seal = tail.picturesSealedElapsedMs ?: 0L
    return copy(toElapsedMs = minOf(toElapsedMs ?: Long.MAX_VALUE, maxOf(fromElapsedMs, seal)), streamEnd = tail.end)
}
