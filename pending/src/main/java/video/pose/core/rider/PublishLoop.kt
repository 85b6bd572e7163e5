/*
 * Publishes on every publish signal, and at least once per beaconRefreshMs otherwise.
 */
package video.pose.core.rider

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun publishLoop(core: RiderCore) {
    while (true) {
        withTimeoutOrNull(core.config.beaconRefreshMs) { awaitPublishSignal(core) }
        core.publish()
    }
}
