/*
 * Names seven execution states for a run, with no logic attached.
 */
package video.pose.core.album

enum class RunExecution {
    WAITING,
    ACCEPTED,
    RECORDING_OBSERVED,
    RECORDING_LAST_SEEN,
    OUTCOME_UNCONFIRMED,
    RECORDED,
    NOT_RECORDED,
}
