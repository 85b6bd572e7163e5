package video.pose.app.control

/**
 * Runs pullQuantum with false as its argument and returns its outcome directly.
 */
suspend fun ControlSync.headlessPassFinishedPull(): LaneOutcome = pullQuantum(false)
