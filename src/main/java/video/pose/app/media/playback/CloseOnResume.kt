package video.pose.app.media.playback

import kotlin.coroutines.CoroutineContext

// Releases bytes that were produced after the waiting coroutine was cancelled.
internal object CloseOnResume : (Throwable, VerifiedOriginalBytes, CoroutineContext) -> Unit {
    /**
     * Without this close, a late result's release callback would never run.
     */
    override fun invoke(
        e: Throwable,
        value: VerifiedOriginalBytes,
        context: CoroutineContext,
    ) = value.close()
}
