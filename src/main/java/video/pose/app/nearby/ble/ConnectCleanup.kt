/*
 * Adapts a GattClientLink into a suspend function of a coroutine scope that closes the link and
 * returns its cleanup result.
 */
package video.pose.app.nearby.ble

import kotlinx.coroutines.CoroutineScope

private class ConnectCleanup(private val link: GattClientLink) :
    suspend (CoroutineScope) -> ApplicationCleanupResult {
    override suspend fun invoke(scope: CoroutineScope): ApplicationCleanupResult =
        link.closeAndReport()
}
