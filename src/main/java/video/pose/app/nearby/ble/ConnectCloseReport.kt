package video.pose.app.nearby.ble

import kotlinx.coroutines.CoroutineScope

/**
 * Same as ConnectLinkRelease: ignores the scope, returns closeAndReport() unchanged.
 */
private class ConnectCloseReport(private val link: GattClientLink) :
    suspend (CoroutineScope) -> ApplicationCleanupResult {
    override suspend fun invoke(scope: CoroutineScope): ApplicationCleanupResult =
        link.closeAndReport()
}
