package video.pose.core.interval

import kotlinx.serialization.Serializable

import video.pose.core.replication.StateObject

/**
 * The node's answer to one interval command.
 *
 * Exactly one of [record] and [reason] is set. [record] is the
 * `command_result` that answers the command. [reason] with
 * [retryable] = true may be retried under the same [IntervalCommandKey];
 * non-retryable reasons are permanent answers for that key.
 */
@Serializable
data class IntervalCommandReply(
    val record: StateObject?,
    val retryable: Boolean,
    val reason: String?,
) {
    init {
        // Setting both, or neither, throws IllegalArgumentException.
        require((record == null) != (reason == null)) {
            "exactly one of record and reason"
        }
        // A record reply is a non-retryable command_result.
        require(record == null || (!retryable && record.key.kind == "command_result"))
        require(reason == null || FailureToken.valid(reason)) {
            "a reply's reason is a token"
        }
    }

    /**
     * A record reply must answer the command that was actually asked.
     */
    fun requireAnswers(command: IntervalCommand) {
        // A reason reply carries no record, so nothing is checked and it passes.
        record?.let {
            /**
             * Comparing the whole key ties the record to both this camera and this command key.
             */
            require(it.key == V2StateIds.commandResultKey(command.cameraId, command.key)) {
                "reply record answers another command"
            }
        }
    }

    companion object {
        /** `reason` values that authorize an identical retry. Everything
         *  else is a permanent answer for the key. */
        val RETRYABLE_REASONS: Set<String> = setOf(
            "persistence_failure",
            "undurable_stop",
            "ingress_unavailable",
            "session_not_open",
            "start_fence_pending",
        )

        /** The caller is not the armed, bound tab. */
        const val SENDER_MISMATCH = "sender_mismatch"

        /** The command names another camera. */
        const val WRONG_CAMERA = "wrong_camera"

        /** The authority's ingress is unavailable. */
        const val INGRESS_UNAVAILABLE = "ingress_unavailable"

        /** The command violates an interface invariant — permanent for the key. */
        const val INVALID_COMMAND = "invalid_command"

        /** A reason names a condition, never carries prose. */
        const val MAX_REASON_CHARS: Int = 64

        /**
         * Init throws if the record's kind is not command_result.
         */
        fun answered(record: StateObject): IntervalCommandReply =
            IntervalCommandReply(record, retryable = false, reason = null)

        /**
         * Retryability follows from the reason alone: refused("ingress_unavailable") may be
         * retried, while refused("wrong_camera") is permanent. A reason that fails the token check
         * throws from init.
         */
        fun refused(reason: String): IntervalCommandReply =
            IntervalCommandReply(null, retryable = reason in RETRYABLE_REASONS, reason = reason)
    }
}
