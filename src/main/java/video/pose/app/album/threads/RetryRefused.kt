package video.pose.app.album.threads

/**
 * Signals that a retry was refused.
 */
class RetryRefused : IllegalStateException("retry refused")
