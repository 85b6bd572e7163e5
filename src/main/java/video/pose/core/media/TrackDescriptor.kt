package video.pose.core.media

/**
 * The identity of one track whose parts may appear in this stream.
 *
 * [timescale] is the track's media timescale, so a consumer can convert DTS ticks
 * to microseconds without re-reading the init segment. [initAssetId] is a handle for
 * the init bytes, never an inline blob.
 */
data class TrackDescriptor(
    val streamId: String,
    val trackId: Int,
    val kind: TrackKind,
    val codecs: String,
    val timescale: Long,
    val initAssetId: String?,
    val payloadJson: String = "{}",
)
