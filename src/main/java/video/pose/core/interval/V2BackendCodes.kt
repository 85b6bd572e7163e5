/*
 * Holds the string error codes that the V2 backend returns, followed by two further codes kept
 * apart from the rest; V2BackendException.isRetryable reads some of them to decide whether a
 * failure is retried.
 */
package video.pose.core.interval

/**
 * Service error code identifiers returned by the V2 backend.
 */
object V2BackendCodes {
    const val ACCESS_DENIED = "access_denied"
    const val BODY_TOO_LARGE = "v2_body_too_large"
    const val COMMAND_CONTENT_CONFLICT = "command_content_conflict"
    const val COMMAND_PROOF_REQUIRED = "command_proof_required"
    const val FINAL_RECEIPT_CONFLICT = "final_receipt_conflict"
    const val INVALID_CURSOR = "invalid_cursor"
    const val INVALID_RECEIPT = "invalid_receipt"
    const val INVALID_V2_REQUEST = "invalid_v2_request"
    const val ISSUER_CANNOT_REPORT_CAMERA = "issuer_cannot_report_camera"
    const val NOT_COMMAND_PARTICIPANT = "not_command_participant"
    const val NOT_COMMAND_TARGET = "not_command_target"
    const val NOT_PAIRED = "not_paired"
    const val PLAN_REVISION_CONFLICT = "plan_revision_conflict"
    const val RECEIPT_CONFLICT = "receipt_conflict"
    const val RECEIPT_REQUIRED = "receipt_required"
    const val RUN_CONTENT_CONFLICT = "run_content_conflict"
    /**
     * Makes a failure retryable only when it comes with status 403.
     */
    const val RUN_UNKNOWN = "run_unknown"
    const val SESSION_CLOSED = "session_closed"
    /**
     * Makes a failure retryable only with status 409; other codes on a 409, such as the conflict
     * codes, are not retried.
     */
    const val SESSION_NOT_OPEN = "session_not_open"
    const val SESSION_OWNER_CONFLICT = "session_owner_conflict"
    /**
     * The wire value is interval_submission_rejected, which differs from the constant's name.
     */
    const val SUBMISSION_REJECTED = "interval_submission_rejected"
    const val UNKNOWN_COMMAND = "unknown_command"
    const val UNKNOWN_SESSION = "unknown_session"
    const val UNKNOWN_STATE_OBJECT = "unknown_state_object"
    const val UPGRADE_REQUIRED = "upgrade_required"
    const val VERSION_CONFLICT = "version_conflict"
    const val WRONG_WRITER = "wrong_writer"

    /**
     * With a 2xx status, this is the only code that makes isRetryable return true.
     */
    const val CLIENT_INVALID_RESPONSE = "client_invalid_response"
    /**
     * isRetryable never checks this code, so whether it is retried depends on the status alone.
     */
    const val EVIDENCE_AFTER_CLOSE = "evidence_after_close"
}
