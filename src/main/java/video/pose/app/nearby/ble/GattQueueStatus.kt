/*
 * Adapts a CompletableDeferred into a suspend function of a coroutine scope that suspends until
 * the deferred completes, then returns its Int.
 */
package video.pose.app.nearby.ble

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class GattQueueStatus(private val ack: CompletableDeferred<Int>) :
    suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = ack.await()
}
