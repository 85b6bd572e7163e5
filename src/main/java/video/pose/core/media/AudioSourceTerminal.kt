/*
 * Holds the closing totals of a capture: frame, AU, span, anchor and part counts, EOS state,
 * reported delay and padding, and the digests that the fact checks compare against.
 */
package video.pose.core.media

data class AudioSourceTerminal(
    val inputFrames: Long,
    val outputAuCount: Long,
    val outputEos: Boolean,
    val codecConfigDigest: String,
    val reportedDelayFrames: Long?,
    val reportedPaddingFrames: Long?,
    val eventCount: Long,
    val readSpanCount: Long,
    val inputSpanCount: Long,
    val anchorCount: Long,
    val partCount: Long,
    val unsettledObservations: Long,
    val sourceInventoryDigest: String,
    val profileDigest: String
)
