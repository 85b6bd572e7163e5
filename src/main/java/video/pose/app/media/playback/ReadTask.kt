/*
 * Runs one blocking read on a worker thread and hands its outcome to a suspended coroutine.
 */
package video.pose.app.media.playback

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import video.pose.core.media.ReplayAsset

internal class ReadTask(
    private val reader: VerifiedOriginalByteReader,
    private val asset: ReplayAsset,
    private val mode: VerifiedOriginalByteReader.ReadMode,
    private val abandoned: AtomicBoolean,
    private val continuation: CancellableContinuation<VerifiedOriginalBytes>,
) : Runnable {
    override fun run() {
        try {
            // The reader gets a getter over the shared flag, so it can check whether the caller
            // gave up.
            val result = reader.readBlocking(asset, mode, AbandonedFlagGetter(abandoned))
            // If the coroutine was already cancelled, CloseOnResume closes the bytes so they are
            // not leaked.
            continuation.resume(result, CloseOnResume)
        } catch (failure: Exception) {
            // Skips failures once the continuation is no longer active.
            if (continuation.isActive) continuation.resumeWithException(failure)
        }
    }
}
