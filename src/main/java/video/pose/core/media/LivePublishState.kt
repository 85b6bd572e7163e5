/*
 * Holds a serializable snapshot of a live publish: stream name, queued and dropped milliseconds,
 * last published PTS, target expiry and a capped list of dropped-media gaps. The init block throws
 * IllegalArgumentException for any inconsistent combination, so every constructed instance
 * satisfies all checks.
 */
package video.pose.core.media

import kotlinx.serialization.Serializable

/**
 * Current live publish window snapshot. Immutable once created.
 */
@Serializable
data class LivePublishState(
    val streamName: String,
    val publisherState: LivePublisherState,
    val queuedMs: Long,
    val droppedMs: Long,
    /**
     * Media PTS of the last published sample. Null when nothing published yet.
     */
    val lastPublishedPtsMs: Long?,
    val targetExpiresAt: Long?,
    val gaps: List<LiveGap>,
    val omittedGapCount: Int,
) {
    init {
        require(LiveStreamNames.isValid(streamName)) {
            "invalid live stream name"
        }
        require(queuedMs >= 0 && droppedMs >= 0) { "negative live counters" }
        require(lastPublishedPtsMs == null || lastPublishedPtsMs >= 0) {
            "invalid lastPublishedPtsMs"
        }
        require(targetExpiresAt == null || targetExpiresAt > 0) {
            "invalid targetExpiresAt"
        }
        require(gaps.size <= MAX_GAPS && omittedGapCount >= 0) {
            "too many gaps"
        }
        // Omitted gaps are allowed only once the list is full; for example, 15 gaps with
        // omittedGapCount 1 fails.
        require(omittedGapCount == 0 || gaps.size == MAX_GAPS) {
            "older gaps folded while room remains"
        }
        // Only adjacent pairs are compared, and touching gaps where b.fromPtsMs equals a.toPtsMs
        // pass.
        require(gaps.zipWithNext().all { (a, b) -> b.fromPtsMs >= a.toPtsMs }) {
            "gaps not ascending and disjoint"
        }
        // droppedMs is zero exactly when no gaps are listed or omitted.
        require((droppedMs == 0L) == (gaps.isEmpty() && omittedGapCount == 0)) {
            "droppedMs and gaps disagree"
        }
        val totalGapMs = gaps.sumOf { it.durationMs }
        require(totalGapMs <= droppedMs) { "gaps exceed droppedMs" }
        // With nothing omitted, listed durations must sum exactly to droppedMs; with omissions
        // droppedMs may exceed them, e.g. 300 listed of 500 dropped.
        require(omittedGapCount > 0 || totalGapMs == droppedMs) {
            "droppedMs not covered by gaps"
        }
    }

    companion object {
        const val MAX_GAPS = 16
    }
}
