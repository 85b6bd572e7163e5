/*
 * Runs the core's scheduler loop in the calling coroutine.
 */
package video.pose.core.rider

internal suspend fun runSchedulerLoop(core: RiderCore) {
    core.schedulerLoop()
}
