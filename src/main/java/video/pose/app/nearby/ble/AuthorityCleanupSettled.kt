package video.pose.app.nearby.ble

/** Waits until the job of every retired entry has completed. */
internal suspend fun ProductionBleSessionOwner.settled(
    retired: List<ProductionBleSessionOwner.Entry>,
): Boolean {
    // Entries without a job are skipped; the result is always true.
    retired.forEach { it.job?.join() }
    return true
}
