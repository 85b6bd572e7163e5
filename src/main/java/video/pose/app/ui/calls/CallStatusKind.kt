package video.pose.app.ui.calls

/**
 * These are the three status kinds. Only STUCK is bad and offers reconnect and hang up.
 */
enum class CallStatusKind { RECONNECTING, STUCK, SLOW }
