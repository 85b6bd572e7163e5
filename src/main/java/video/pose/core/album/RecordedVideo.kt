package video.pose.core.album

/**
 * Whether a run produced a sealed video part, none at all, or it is not known.
 */
public enum class RecordedVideo { SEALED_PART, NONE, UNKNOWN }
