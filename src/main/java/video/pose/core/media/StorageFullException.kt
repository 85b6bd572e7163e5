package video.pose.core.media

/** Signals that storage could not admit more data. */
class StorageFullException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
