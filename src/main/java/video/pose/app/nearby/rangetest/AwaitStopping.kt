/*
 * Suspends until the held stop result completes, then returns its Boolean.
 */
package video.pose.app.nearby.rangetest

import kotlinx.coroutines.Deferred

class AwaitStopping(private val stopping: Deferred<Boolean>) {
    suspend fun await(): Boolean = stopping.await()
}
