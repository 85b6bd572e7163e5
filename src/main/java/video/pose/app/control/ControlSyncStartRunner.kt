package video.pose.app.control

/**
 * Delegates straight to loop, passing the conditions supplier through unchanged.
 */
suspend fun ControlSync.Runner.run(conditions: () -> ControlSync.Conditions) = loop(conditions)
