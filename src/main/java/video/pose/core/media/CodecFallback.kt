package video.pose.core.media

/** A codec family to fall back to, with the reason. */
data class CodecFallback(val codec: VideoCodecFamily, val reason: String)
