/*
 * Adapts a GATT client link into a suspend function of a coroutine scope; invoking it ignores the
 * scope and returns the link's closeAndReport() result.
 */
package video.pose.app.nearby.ble

import kotlinx.coroutines.CoroutineScope

private class ConnectLinkRelease(private val link: GattClientLink) :
    suspend (CoroutineScope) -> ApplicationCleanupResult {
    override suspend fun invoke(scope: CoroutineScope): ApplicationCleanupResult =
        link.closeAndReport()
}
