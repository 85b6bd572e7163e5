package video.pose.app.ui.talk

/**
 * Outcome of opening a video thread from the chat:
 * - [Open] — open the viewer on [Open.camera].
 * - [Unavailable] — the video cannot be opened now.
 * - [Gone] — the thread's target no longer exists.
 */
sealed interface ChatVideoOpen {
    /** Open the viewer on [camera]. */
    data class Open(val camera: String) : ChatVideoOpen

    /** The video cannot be opened now. */
    object Unavailable : ChatVideoOpen

    /** The thread's target no longer exists. */
    object Gone : ChatVideoOpen
}
