package video.pose.core.media

/** Rate-control target. */
enum class BitrateMode { VBR, CBR }
