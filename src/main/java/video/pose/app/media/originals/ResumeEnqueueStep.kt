package video.pose.app.media.originals

/** Runs the mount's resume-enqueue step. */
internal class ResumeEnqueueStep(private val mount: OriginalsMount) {
    /**
     * Suspends until the mount's resume enqueue finishes and returns its result unchanged.
     */
    suspend fun run() = mount.enqueueResume()
}
