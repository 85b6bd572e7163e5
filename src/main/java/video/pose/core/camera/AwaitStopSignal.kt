/*
 * Suspends the caller until the given stop signal is completed.
 */
package video.pose.core.camera

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitStopSignal(stopSignal: CompletableDeferred<Unit>) {
    stopSignal.await()
}
