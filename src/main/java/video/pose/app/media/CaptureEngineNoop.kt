package video.pose.app.media

/**
 * A suspend step that does nothing.
 */
internal class CaptureEngineNoop {
    /**
     * Returns at once without suspending, so callers may await it anywhere at no cost.
     */
    suspend operator fun invoke() {}
}
