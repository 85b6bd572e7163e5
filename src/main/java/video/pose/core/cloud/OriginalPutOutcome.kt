package video.pose.core.cloud

/** What one attempted original PUT established about the remote copy. */
enum class OriginalPutOutcome {
    STORED,
    ALREADY_EXISTS,
    AUTH_REFUSED,
    RETRYABLE,
    REFUSED,
}
