package video.pose.core.album

/**
 * Whether a run captured an audio track.
 */
public enum class RecordedAudio { RECORDED, NONE, UNKNOWN }
