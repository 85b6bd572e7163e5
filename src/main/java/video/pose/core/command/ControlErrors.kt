/*
 * String constants for the problem codes the backend sends, meant for comparison with
 * ControlBackendException.code. The rtm_unavailable code used by the default rtmToken is not among
 * them, so a when over these constants needs its own branch for it.
 */
package video.pose.core.command

/** Problem codes returned by the control backend. */
object ControlErrors {
    const val NOT_PARTICIPANT = "not_participant"
    const val NOT_SESSION_OWNER = "not_session_owner"
    const val NOT_COMMAND_TARGET = "not_command_target"
    const val NOT_RECEIPT_TARGET = "not_receipt_target"
    const val INVALID_REQUEST = "invalid_request"
    const val STALE_EPOCH = "stale_epoch"
    const val UNKNOWN_COMMAND = "unknown_command"
    const val PAYLOAD_CONFLICT = "payload_conflict"
    const val TARGET_NOT_PAIRED = "target_not_paired"
    const val TARGET_NOT_IN_SESSION = "target_not_in_session"
    const val SESSION_CLOSED = "session_closed"
    const val RUN_CANCELLED = "run_cancelled"
    const val UNKNOWN_SESSION = "unknown_session"
    const val SESSION_CONFLICT = "session_conflict"
    const val RECEIPT_CONFLICT = "receipt_conflict"
}
