package video.pose.core.album

/**
 * Why a manifest request was refused.
 */
public enum class ManifestRefusal { NOT_PAIRED, NOT_RUN_RIDER, UNKNOWN_RUN, OTHER }
