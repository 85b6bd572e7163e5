package video.pose.app.lab.clock

/**
 * What product resources a wired pipeline holds. A codec measurement
 * must be refused while any of it is live.
 */
internal data class ProductUse(
    val measuring: Boolean = false,
    val recording: Boolean = false,
    val startPending: Boolean = false,
    val servicePromoted: Boolean = false,
    val armed: Boolean = false,
    val fencePending: Boolean = false,
    val attemptActive: Boolean = false,
    val sensorStopped: Boolean = true
) {
    /** The reason a measurement must be refused, or null when clear. */
    fun busy(): String? = when {
        // Order sets which reason wins when several flags are set; recording is reported first and
        // a running measurement last.
        recording -> "recording"
        startPending -> "start_pending"
        attemptActive -> "capture_attempt_active"
        servicePromoted -> "capture_service_promoted"
        armed -> "armed"
        fencePending -> "start_fence_pending"
        // sensorStopped defaults to true, so a default ProductUse is clear and busy() returns
        // null.
        !sensorStopped -> "sensor_not_stopped"
        measuring -> "codec_measurement_running"
        else -> null
    }
}
