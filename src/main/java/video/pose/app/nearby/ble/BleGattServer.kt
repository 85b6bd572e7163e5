package video.pose.app.nearby.ble

// Timeout for an unconfirmed notification, in milliseconds.
private const val NOTIFY_TIMEOUT_MS = 5_000L
