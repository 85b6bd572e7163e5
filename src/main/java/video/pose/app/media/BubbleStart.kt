package video.pose.app.media

/**
 * Reference to [ScreenCaptureEngine.showBubble] for a lease.
 */
internal class BubbleStart(private val engine: ScreenCaptureEngine) {
    /**
     * Returns whatever showBubble returns, suspending for as long as that call does.
     */
    suspend operator fun invoke(lease: ScreenCaptureEngine.Lease) = engine.showBubble(lease)
}
