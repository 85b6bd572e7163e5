/*
 * Overall phases; RiderProjection picks the first match in a fixed priority order.
 */
package video.pose.core.projection

enum class RiderViewPhase {
    COUNTDOWN,
    WAITING_RECORDING_CONFIRMATION,
    RECORDING,
    PREPARING_VIDEO,
    WAITING_CONNECTION_FOR_VIDEO,
    PLAYABLE,
    PARTIAL_VIDEO,
    FAILED,
    CANCELLED,
    RECORDING_UNCONFIRMED,
    CLOCK_RECOVERY_NEEDED,
}
