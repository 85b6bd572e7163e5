package video.pose.app.chat.files

/** Backoff delays in milliseconds. */
val DEFAULT_BACKOFF_MS: LongArray = longArrayOf(2_000, 4_000, 8_000, 16_000)
