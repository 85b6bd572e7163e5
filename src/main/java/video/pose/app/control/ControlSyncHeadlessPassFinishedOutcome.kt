package video.pose.app.control

/**
 * Runs backendQuantum with true as its argument and returns its outcome.
 */
suspend fun ControlSync.headlessPassFinishedOutcome(): LaneOutcome = backendQuantum(true)
