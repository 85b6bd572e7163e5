package video.pose.app.chat

/**
 * Always yields 2; the Unit argument is never read.
 */
private suspend fun ackEvent(unit: Unit): Int = 2
