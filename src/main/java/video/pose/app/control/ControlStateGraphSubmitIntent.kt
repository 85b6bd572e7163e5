package video.pose.app.control

import video.pose.core.interval.RiderBackendOutbox
import video.pose.core.interval.RiderDeliveryIntent

/**
 * Submits a [RiderDeliveryIntent] through the graph's outbox.
 *
 * @param intent [RiderDeliveryIntent] to submit
 * @return [RiderBackendOutbox.Outcome] returned by the outbox
 * @see RiderBackendOutbox.submit
 */


internal suspend fun ControlStateGraph.submitIntent(intent: RiderDeliveryIntent): RiderBackendOutbox.Outcome =
    outbox.submit(intent)
