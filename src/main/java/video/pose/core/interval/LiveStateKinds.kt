package video.pose.core.interval

/**
 * String identifiers for live state kinds and the backend writer.
 */
object LiveStateKinds {
    const val LIVE_PUBLISH_STATE = "live_publish_state"
    const val LIVE_DELIVERY_STATE = "live_delivery_state"
    const val BACKEND_WRITER_ID = "pose-backend"
}
