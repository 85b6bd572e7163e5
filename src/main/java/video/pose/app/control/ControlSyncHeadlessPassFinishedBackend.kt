package video.pose.app.control

/**
 * Runs backendQuantum with no arguments and returns its lane outcome unchanged.
 */
suspend fun ControlSync.headlessPassFinishedBackend(): LaneOutcome = backendQuantum()
