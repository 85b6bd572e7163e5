/*
 * Builds replication keys: publish state is keyed by camera and stream, while delivery state sits
 * under a fixed backend owner.
 */
package video.pose.core.media

import video.pose.core.replication.StateObjectKey

object LiveStateKeys {
    fun publish(cameraDeviceId: String, streamId: String) =
        StateObjectKey(cameraDeviceId, "live_publish_state", streamId)
    fun delivery(streamId: String) =
        StateObjectKey("pose-backend", "live_delivery_state", streamId)
}
