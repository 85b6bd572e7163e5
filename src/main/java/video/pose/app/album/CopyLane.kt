/*
 * Keeps one replay lane as a serializable record, copied from a ReplayLane with its source and
 * outcome stored as wire strings.
 */
package video.pose.app.album

import kotlinx.serialization.Serializable
import video.pose.core.media.ReplayLane
import video.pose.core.media.ReplayLaneOutcome

/** One recorded lane's state in a copy's inventory: its source, stream, timing and outcome. */
@Serializable
data class CopyLane(
    val source: String,
    val streamId: String,
    val offsetUs: Long?,
    val fromUs: Long?,
    val toUs: Long?,
    val outcome: String,
) {
    /**
     * Only the exact MISSING wire string reads as absent; any other outcome string counts as
     * present.
     */
    val present: Boolean get() = outcome != ReplayLaneOutcome.MISSING.wire

    companion object {
        const val CAMERA = "camera"
        const val SCREEN = "screen"
        fun of(lane: ReplayLane) = CopyLane(
            source = lane.source.wire,
            streamId = lane.streamId,
            offsetUs = lane.offsetUs,
            fromUs = lane.fromUs,
            toUs = lane.toUs,
            outcome = lane.outcome.wire,
        )
    }
}
