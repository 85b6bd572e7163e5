/*
 * Calls exitNow with the given callback and the flag set true.
 */
package video.pose.app.ui

internal suspend fun runExitNow(exitNowFn: suspend (Boolean) -> Unit) {
    exitNow(exitNowFn, true)
}
