package video.pose.app.nearby.ble

/** Reports whether the entry is still the current one. */
internal suspend fun ProductionBleSessionOwner.boundCurrent(
    entry: ProductionBleSessionOwner.Entry,
): Boolean = current(entry)
