package video.pose.core.media

/**
 * One stream's last bound.
 */
public data class ReplayBound(
    val ordinal: Int,
    val streamId: String,
    val disposition: ReplayDisposition,
    val fromUs: Long?,
    val toUs: Long?,
    /** Whether the segment was reported trimmed. */
    val trimmed: Boolean,
    /** The stream's timing verdict; a presented segment needs a playable one. */
    val timing: ReplayTiming,
    /** The lifecycle epoch under which this bound was served. */
    val withdrawalEpoch: Long = 0L,
    /** Why a segment is unknown. */
    val detail: String? = null,
    /** Why this segment was passed over without being presented. */
    val emptyReason: ReplayEmptyReason? = null,
) {
    init {
        // A negative epoch is rejected at construction; the default of 0 passes.
        require(withdrawalEpoch >= 0) { "withdrawalEpoch" }
        when (disposition) {
            ReplayDisposition.PLAY -> {
                // Only a bound with playable timing can be presented.
                require(timing.playable) { "a segment presented without assured timing" }
                // The start is required, and the end is either open (null) or strictly later: from
                // 0 to 0 is rejected, and from 0 to 1 passes.
                require(fromUs != null && fromUs >= 0 && (toUs == null || toUs > fromUs)) { "bound range" }
                require(emptyReason == null) { "an empty reason on a segment that is presented" }
            }
            ReplayDisposition.EMPTY -> {
                // An empty segment carries no range, and it needs both the no-video reason and the
                // no-video verdict, so provesNoVideo holds for every EMPTY bound.
                require(fromUs == null && toUs == null) { "bounds of a segment that is not presented" }
                require(emptyReason == ReplayEmptyReason.NO_VIDEO) { "an empty segment without its proof" }
                require(timing == ReplayTiming.NO_VIDEO) { "no video without the stream's no-video verdict" }
            }
            ReplayDisposition.UNKNOWN -> {
                // An unknown segment has no range and no empty reason; only detail may explain it.
                require(fromUs == null && toUs == null) { "bounds of a segment that is not presented" }
                require(emptyReason == null) { "an empty reason on a segment that is not empty" }
            }
        }
    }

    /**
     * Whether this bound presents [segment]: same ordinal, stream and range, with playable timing.
     */
    public fun holds(segment: ReplaySegment): Boolean =
        disposition == ReplayDisposition.PLAY && timing.playable &&
            ordinal == segment.ordinal && streamId == segment.streamId &&
            fromUs != null && fromUs == segment.fromUs && toUs == segment.toUs

    /** Whether this bound is an empty segment with a reason for being passed over. */
    public val passedOver: Boolean get() =
        disposition == ReplayDisposition.EMPTY && emptyReason != null

    /**
     * Whether this answer is an empty segment carrying both the no-video reason and the stream's
     * no-video timing verdict.
     */
    public val provesNoVideo: Boolean get() =
        disposition == ReplayDisposition.EMPTY && emptyReason == ReplayEmptyReason.NO_VIDEO &&
            timing == ReplayTiming.NO_VIDEO
}
