package video.pose.core.media

/** Track class published by descriptors and control metadata. */
enum class TrackKind { VIDEO, AUDIO }
