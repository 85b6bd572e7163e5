package video.pose.app.captions

/**
 * An answer field that could not be decoded. [path] locates the rejected
 * value; the message is "[path]: problem".
 */
class VideoDocsDecodeException(val path: String, problem: String,
                               cause: Throwable? = null)
    : IllegalArgumentException("$path: $problem", cause)
