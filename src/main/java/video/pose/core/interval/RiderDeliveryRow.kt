package video.pose.core.interval

/** A queued Rider delivery row; ordinals start at 1. */
data class RiderDeliveryRow(
    val ordinal: Long,
    val intent: RiderDeliveryIntent,
) {
    init {
        // An ordinal of zero or below throws IllegalArgumentException.
        require(ordinal >= 1)
    }
}
