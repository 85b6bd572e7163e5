package video.pose.core.media

/**
 * The content-index database is full.
 */
class IndexDatabaseFullException(message: String, cause: Throwable? = null) : Exception(message, cause)
