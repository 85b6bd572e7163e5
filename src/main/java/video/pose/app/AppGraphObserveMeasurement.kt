package video.pose.app

import video.pose.app.media.CapturePlans

/**
 * Observes the planner's stage and revokes the recording encoder lease for
 * measurement whenever the planner enters WARMING. When collection ends, the
 * observation slot is cleared if it still holds this planner.
 */
internal suspend fun AppGraph.observeMeasurement(planner: CapturePlans): Nothing = try {
    planner.status.collect(AppGraphObserveMeasurementCollector(this))
} finally {
    // compareAndSet leaves the slot alone if another planner replaced this one meanwhile.
    measurementObserved.compareAndSet(planner, null)
}
