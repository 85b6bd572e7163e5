/*
 * Waits until endAt, with no wait if that time has passed, then calls takeArmDown with RUN_ENDED,
 * extends mediaFastUntilMs and nudges media sync.
 */
package video.pose.core.rider

import kotlinx.coroutines.delay

internal suspend fun scheduleRunEnd(core: RiderCore, endAt: Long, runId: String) {
    val wait = endAt - core.clock.nowMillis()
    if (wait > 0) delay(wait)
    core.takeArmDown(runId, null, "RUN_ENDED", null)
    core.mediaFastUntilMs = core.clock.nowMillis() + core.config.mediaStatusSettleMs
    core.nudgeMediaSync()
}
