package video.pose.app.chat.files

/** Wall-clock milliseconds source. */
internal object ChatFileClock : () -> Long { override operator fun invoke(): Long = System.currentTimeMillis() }
