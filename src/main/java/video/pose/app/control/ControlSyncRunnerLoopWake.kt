package video.pose.app.control

/**
 * Suspends the runner until wake delivers one element, then discards that element.
 */
internal suspend fun ControlSync.Runner.awaitWake() { wake.receive() }
