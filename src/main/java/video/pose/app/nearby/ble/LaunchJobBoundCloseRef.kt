package video.pose.app.nearby.ble

import video.pose.core.transfer.ControlLink

/** Close function of the entry's native link. */
internal fun ProductionBleSessionOwner.boundCloseRef(
    entry: ProductionBleSessionOwner.Entry,
): suspend (ControlLink) -> ApplicationCleanupResult = entry.native::closeLink
