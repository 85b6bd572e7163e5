/*
 * Suspends until the session's manual receive returns, then discards what it received.
 */
package video.pose.app.rider

internal suspend fun followManual(current: RiderReplay.Session) {
    current.manual.receive()
}
