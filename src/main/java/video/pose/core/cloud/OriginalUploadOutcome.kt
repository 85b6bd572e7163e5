package video.pose.core.cloud

/**
 * Terminal verdict from uploading one original part.
 */
sealed interface OriginalUploadOutcome {
    /** The part's remote content was verified. */
    data object Verified : OriginalUploadOutcome
    /** The part was superseded. */
    data object Superseded : OriginalUploadOutcome
    /** The part was not found. */
    data object NotFound : OriginalUploadOutcome
    /** The upload can no longer run. */
    data object NotRunnable : OriginalUploadOutcome
    /** The remote object conflicts with this part. */
    data class RemoteConflict(val reason: String) : OriginalUploadOutcome
    /** The upload should be retried later. */
    data class RetryLater(val reason: String) : OriginalUploadOutcome {
        // Only set on the copy returned by answeredByBackend; not part of equality.
        var backendAnswered: Boolean = false
            /**
             * Only answeredByBackend can set the flag, so other RetryLater instances read false.
             */
            private set

        /**
         * copy() starts with the flag false because it is not a constructor property, so only the
         * returned copy is marked and the receiver stays unchanged.
         */
        fun answeredByBackend(): RetryLater = copy().also { it.backendAnswered = true }
    }
    /** Reading the part's source failed. */
    data class SourceFailed(val reason: String) : OriginalUploadOutcome
    /** The upload was blocked. */
    data class Blocked(val reason: String) : OriginalUploadOutcome
}
