package video.pose.core.cloud

/**
 * Token authority failure.
 */
class OriginalsAuthException(message: String) : Exception(message)
