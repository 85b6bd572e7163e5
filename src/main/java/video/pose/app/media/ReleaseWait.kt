package video.pose.app.media

/** Waits until the lease is released. */
internal class ReleaseWait(private val lease: ScreenCaptureEngine.Lease) {
    /**
     * Returns true only after release completes, so false is never returned.
     */
    suspend operator fun invoke(): Boolean {
        lease.released.await()
        return true
    }
}
