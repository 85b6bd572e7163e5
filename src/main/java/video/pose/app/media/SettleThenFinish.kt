package video.pose.app.media

/** Waits for the pending encoder release to settle, then finishes the lease. */
internal class SettleThenFinish(
    private val e: Exception,
    private val engine: ScreenCaptureEngine,
    private val lease: ScreenCaptureEngine.Lease,
) {
    /**
     * e must be a PendingPairEncoderRelease, or the cast throws; finishing waits for settlement.
     */
    suspend fun run() {
        (e as PendingPairEncoderRelease).settled.await()
        engine.finish(lease)
    }
}
