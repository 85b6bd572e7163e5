/*
 * Wraps an ACCEPT waiter as a suspend call returning its bytes once completed.
 */
package video.pose.app.nearby.aware

import kotlinx.coroutines.CompletableDeferred

internal class WifiAwareLinkAcceptBytes(private val waiter: CompletableDeferred<ByteArray>) {
        suspend operator fun invoke(): ByteArray = waiter.await()
    }
