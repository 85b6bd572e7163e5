/*
 * Turns the host's prepare callback into the resumption of a suspended coroutine, linked to one
 * preparation by its number.
 */
package video.pose.app.media

import kotlinx.coroutines.CancellableContinuation

/**
 * The prepare callback: resumes the suspended caller with the result, and cancels the
 * preparation on the host if that resumption is cancelled.
 */
internal class PrepareTakenCallback(
    private val cont: CancellableContinuation<Camera2CaptureHost.PrepareResult>,
    private val host: Camera2CaptureHost,
    private val preparation: Long,
) : (Camera2CaptureHost.PrepareResult) -> Unit {
    override fun invoke(result: Camera2CaptureHost.PrepareResult) {
        // A result that arrives after cancellation, or a repeated result, is dropped instead of
        // resuming the continuation again.
        if (cont.isActive) {
            cont.resume(result) { _, _, _ -> host.cancelPreparation(preparation) }
        }
    }
}
