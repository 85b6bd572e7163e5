/*
 * Per-camera phases chosen by RiderProjection's ordered target when-expression.
 */
package video.pose.core.projection

enum class RiderTargetPhase {
    WAITING_ACCEPTANCE,
    ACCEPTED,
    RECORDING_PREDICTED,
    RECORDING_OBSERVED,
    ENDED,
    CANCELLED,
    REFUSED,
    FAILED,
    UNCONFIRMED,
}
