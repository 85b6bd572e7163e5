package video.pose.core.cloud

/**
 * Callers match this exact text, so changing it changes their comparisons.
 */
const val ORIGINAL_REJECTED = "rejected"
