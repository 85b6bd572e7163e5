/*
 * Waits for the previous deferred to complete without reading its result.
 */
package video.pose.app.control

import kotlinx.coroutines.Deferred

private class LaneJoin(
    private val previous: Deferred<*>,
) {
    suspend fun invoke() = previous.join()
}
