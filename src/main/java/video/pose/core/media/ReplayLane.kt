/*
 * Describes one picture lane of a replay and checks its interval at construction, so every lane is
 * either missing with no interval or present with a valid one.
 */
package video.pose.core.media

data class ReplayLane(
    val source: ReplaySource,
    val cameraId: String,
    val streamId: String,
    val offsetUs: Long?,
    val fromUs: Long?,
    val toUs: Long?,
    val outcome: ReplayLaneOutcome,
) {
    init {
        require(source != ReplaySource.AUDIO) { "a lane is a picture" }
        // A missing lane carries no offset, start or end.
        if (outcome == ReplayLaneOutcome.MISSING) {
            require(offsetUs == null && fromUs == null && toUs == null) { "a missing lane has no interval" }
        } else {
            requireNotNull(fromUs) { "lane interval" }
            require(fromUs >= 0) { "lane interval" }
            requireNotNull(offsetUs) { "lane interval" }
            // A present lane's offset must equal its start, and a null end stays allowed as an
            // open interval.
            require(offsetUs == fromUs) { "lane interval" }
            if (toUs != null) require(toUs >= fromUs) { "lane interval" }
        }
    }

    /** False only for a missing lane. */
    val present: Boolean get() = outcome != ReplayLaneOutcome.MISSING
}
