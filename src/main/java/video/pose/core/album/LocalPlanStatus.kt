/*
 * Seven plain plan-status constants, with no behaviour or transitions defined here.
 */
package video.pose.core.album

enum class LocalPlanStatus {
    WAITING,
    ACCEPTED,
    RECORDING_OBSERVED,
    RECORDING_LAST_SEEN,
    OUTCOME_UNCONFIRMED,
    CAPTURED,
    REFUSED,
}
