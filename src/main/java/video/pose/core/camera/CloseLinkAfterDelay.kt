package video.pose.core.camera

import kotlinx.coroutines.delay
import video.pose.core.transfer.ControlLink

/** Waits briefly, then closes the link, capturing any failure in the result. */
private suspend fun closeLinkAfterDelay(link: ControlLink): Result<Unit> {
    // The 200 ms delay sits outside runCatching, so cancellation here is thrown, not captured.
    delay(200)
    return runCatching { link.close() }
}
