package video.pose.core.transfer

/**
 * Result of a transfer attempt.
 */
sealed interface TransferOutcome {
    /** Transfer finished; the asset is stored at `localPath`. */
    data class Complete(val localPath: String, val bytes: Long) : TransferOutcome

    /** Paused mid-transfer after [bytesReceived] bytes, for the given [reason]. */
    data class Paused(val bytesReceived: Long, val reason: String) : TransferOutcome

    /** Verification failed; [clearedChunks] chunks were cleared. */
    data class VerifyFailed(val clearedChunks: Int) : TransferOutcome
}
