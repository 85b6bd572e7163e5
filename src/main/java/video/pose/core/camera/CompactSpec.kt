package video.pose.core.camera

import video.pose.core.protocol.VideoCodec

/** The quality of a compressed copy: output height, codec and bitrate. */
data class CompactSpec(
    val height: Int,
    val codec: VideoCodec,
    val bitrateBps: Int,
)
