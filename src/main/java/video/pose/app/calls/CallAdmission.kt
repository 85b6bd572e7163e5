package video.pose.app.calls

/** Result of asking whether a call may go ahead. */
sealed interface CallAdmission {
    /** Allowed, for the given [generation]. */
    data class Granted(
        val generation: Long,
    ) : CallAdmission

    data class Refused(
        val block: PoseBlock?,
        val previewTimeout: Boolean = false,
        val busy: Boolean = false,
        val staleGeneration: Boolean = false,
    ) : CallAdmission {
        /**
         * Every refusal reports this same reason, whatever block, previewTimeout, busy or staleGeneration hold.
         */
        val wireReason: String get() = "pose_recording"
    }
}
