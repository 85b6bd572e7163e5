package video.pose.core.media

import video.pose.core.interval.CaptureAudioOwner
import video.pose.core.interval.CaptureOutputSource

/**
 * One member of an output group: the group, the selected source, and the
 * lanes carrying the group's samples. [ReplaySource.AUDIO] arrives on the
 * screen lane.
 */
data class ReplaySourceGroup(
    val group: ReplayOutputGroup,
    val source: ReplaySource,
    val lanes: List<ReplayLane>,
) {
    /**
     * The fixed order lets lane() use index 0 for screen-lane sources, including AUDIO, and index
     * 1 otherwise.
     */
    init {
        // Exactly a screen lane followed by a camera lane.
        require(lanes.size == 2 &&
            lanes[0].source == ReplaySource.SCREEN &&
            lanes[1].source == ReplaySource.CAMERA
        ) { "lanes" }
        // Lanes pair with group.sources by position; zip stops at the shorter list, so any extra
        // bindings go unchecked.
        require(lanes.zip(group.sources).all { (lane, binding) ->
            lane.streamId == binding.streamId && lane.cameraId == binding.cameraId
        }) { "lanes are not the group's bindings" }
    }

    val audioOwner: CaptureAudioOwner? get() = group.audioOwner

    val selectedStreamId: String get() = group.streamOf(source)

    /** The lane carrying [source]'s samples. */
    fun lane(source: ReplaySource): ReplayLane =
        lanes[if (source.lane == ReplaySource.SCREEN) 0 else 1]
}
