package video.pose.core.interval

/** Runs local route discovery for [row]. */
internal suspend fun RiderIntervalDispatcher.localPassDiscover3(
    row: RiderDeliveryRow,
    localControlTargetsByCast: HashMap<String, List<LocalControlRoute>>,
) {
    // Same delegation as localPassDiscover2; arguments pass through unchanged.
    localPassDiscover(localControlTargetsByCast, row)
}
