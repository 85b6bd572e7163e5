package video.pose.app.album

/** Outcome of looking up a run's cameras. */
sealed interface RunLookup {
    data class Found(val cameraIds: List<String>) : RunLookup
    data object Missing : RunLookup
    /**
     * Kept apart from [Missing], so the two outcomes can be handled differently.
     */
    data object Unreachable : RunLookup
}
