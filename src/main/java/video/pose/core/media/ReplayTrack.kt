package video.pose.core.media

/** One exported track of a [ReplaySegment], with its init asset. */
data class ReplayTrack(
    val trackId: Int,
    val kind: TrackKind,
    val codecs: String,
    val timescale: Long,
    val init: ReplayAsset,
)
