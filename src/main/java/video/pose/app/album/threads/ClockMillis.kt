package video.pose.app.album.threads

/** Wall clock in milliseconds, backed by [System.currentTimeMillis]. */
private object ClockMillis : () -> Long { override fun invoke(): Long = System.currentTimeMillis() }
