package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * A span of one stream within an execution, given in elapsed milliseconds relative to the boot
 * identified by [bootId].
 *
 * [toElapsedMs] is null while the segment is still open. [streamEnd] may only be set once the
 * segment has an end.
 */
@Serializable
data class StreamSegment(
    val streamId: String,
    val executionId: Long,
    val bootId: String,
    val fromElapsedMs: Long,
    val toElapsedMs: Long? = null,
    val streamEnd: StreamEnd? = null,
) {
    init {
        // A zero-length segment, with toElapsedMs equal to fromElapsedMs, passes. Any broken rule
        // here throws IllegalArgumentException without naming which field failed.
        require(
            streamId.isNotBlank() && streamId.length <= MAX_STREAM_ID_CHARS &&
                executionId > 0 &&
                bootId.isNotBlank() &&
                fromElapsedMs >= 0 &&
                (toElapsedMs == null || toElapsedMs >= fromElapsedMs)
        )
        // An open segment cannot carry a stream end, so toElapsedMs must be set first or in the
        // same copy.
        require(streamEnd == null || toElapsedMs != null) { "a stream that ended has given its segment an end" }
    }

    companion object {
        /** Maximum length of [streamId]. */
        const val MAX_STREAM_ID_CHARS = 64
    }
}
