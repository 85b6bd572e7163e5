package video.pose.app.nearby.ble

import kotlinx.coroutines.CoroutineScope

/**
 * Same as ConnectCloseAndReport5: ignores the scope, returns closeAndReport() unchanged.
 */
private class ConnectCloseAndReport6(private val link: GattClientLink) :
    suspend (CoroutineScope) -> ApplicationCleanupResult {
    override suspend fun invoke(scope: CoroutineScope): ApplicationCleanupResult =
        link.closeAndReport()
}
