package video.pose.app.support

/** Size limits of the support client. */
object SupportLimits {
    /** The longest text accepted. */
    const val MAX_TEXT = 2000

    /** The largest log attachment, in bytes. */
    const val MAX_LOG_BYTES = 256 * 1024

    /** Page size. */
    const val PAGE = 50

    /** The largest response body, in bytes. */
    const val MAX_RESPONSE_BYTES = 1024 * 1024

    /** The largest answer. */
    const val MAX_ANSWER = 64 * 1024

    /** The largest error message, in bytes. */
    const val MAX_ERROR_BYTES = 16 * 1024
}
