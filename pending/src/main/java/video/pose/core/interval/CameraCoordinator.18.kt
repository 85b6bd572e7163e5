package video.pose.core.interval

class CameraCoordinator {
    /**
     * Null means no executing capture has a retained membership.
     */
    private var executionMembership: ExecutionMembership? = null

    /**
     * The retained membership of the executing capture: which runs are members,
     * which previews ride its holder, and which meetings widen its publish.
     */
    private data class ExecutionMembership(
        val executionId: Long,
        val selection: CaptureSelection,
        val members: Set<RunKey>,
        val previews: Set<PreviewKey> = emptySet(),
        val meetings: Set<MeetingPublishKey> = emptySet(),
    )

    /**
     * The demand observed while an execution was open. `withdrawn` marks a record
     * whose owner was withdrawn while the execution was still open.
     * `gatedPreviews` keeps the preview-lane withdrawal set, separate from the
     * gated runs.
     */
    private class OpenDemand(
        val executionId: Long,
        val gated: List<IntervalExecution>,
        val other: Boolean,
        val withdrawn: Boolean = false,
        val gatedPreviews: List<PreviewLease> = emptyList(),
    )

    /**
     * Holds a staged membership; [reset] restores it to the currently committed
     * membership.
     */
    private inner class Staged {
        /**
         * Null until the first reset; inner so reset can read the outer committed membership.
         */
        var membership: ExecutionMembership? = null

        /**
         * Takes the committed value at call time; later changes to the committed membership stay
         * unseen here until reset runs again.
         */
        fun reset() {
            membership = executionMembership
        }
    }

    private class WithdrawalEvidence(
        val retiredThrough: Long,
        val ids: Set<Long>,
    )
}
