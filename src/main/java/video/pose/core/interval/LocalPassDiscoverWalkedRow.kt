package video.pose.core.interval

/** Runs local route discovery for [row]. */
internal suspend fun RiderIntervalDispatcher.localPassDiscoverWalkedRow(
    row: RiderDeliveryRow,
    localControlTargetsByCast: HashMap<String, List<LocalControlRoute>>,
) {
    // Same delegation as localPassDiscoverSafetyRow; arguments pass through unchanged.
    localPassDiscover(localControlTargetsByCast, row)
}
