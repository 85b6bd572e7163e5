package video.pose.app.nearby.ble

import video.pose.core.transfer.ControlLink

/** Connects the entry's native link and records the connection result on the entry. */
internal suspend fun ProductionBleSessionOwner.connectEntry(
    entry: ProductionBleSessionOwner.Entry,
): ControlLink {
    // Set before connecting, so cleanup reports absent rather than neverAcquired if connect fails.
    entry.connectAttempted = true
    val connected = entry.native.connect(
        entry.initiator ?: error("Required value was null."),
        entry.abandoned,
    )
    entry.raw = connected.link
    entry.absent = connected.absent
    // Throws when no link came back; absent is already recorded.
    return entry.raw ?: error("Required value was null.")
}
