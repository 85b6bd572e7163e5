package video.pose.app.nearby.ble

import video.pose.core.transfer.ControlLink

/**
 * Hand a bound link to the entry's native together with the hello bytes, and tell the
 * caller whether that restart really started.
 */
internal suspend fun ProductionBleSessionOwner.restartBoundLink(
    entry: ProductionBleSessionOwner.Entry,
    link: ControlLink,
    hello: ByteArray,
): Boolean = entry.native.restartLink(link, hello)
