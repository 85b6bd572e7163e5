package video.pose.core.interval

/** Runs local route discovery for [row]. */
internal suspend fun RiderIntervalDispatcher.localPassDiscoverSafetyRow(
    row: RiderDeliveryRow,
    localControlTargetsByCast: HashMap<String, List<LocalControlRoute>>,
) {
    // Forwards to the shared discovery with this dispatcher as the first argument.
    localPassDiscover(localControlTargetsByCast, row)
}
