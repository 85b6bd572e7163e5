package video.pose.core.interval

/** Runs that are accepted or waiting for their time, plus previews that need capture. */
fun CameraSnapshot.captureDemand(): Set<CaptureDemandId> {
    // Intervals in other statuses create no demand. The set is empty when no interval or preview
    // qualifies.
    val keys =
        intervals.values
            .filter {
                it.status == IntervalStatus.ACCEPTED || it.status == IntervalStatus.PENDING_TIME
            }
            .mapTo(HashSet<CaptureDemandId>()) { CaptureDemandId.Run(it.key) }
    previews.values
        .filter(PreviewLease::needsCapture)
        .forEach { keys.add(CaptureDemandId.Preview(it.key)) }
    return keys
}
