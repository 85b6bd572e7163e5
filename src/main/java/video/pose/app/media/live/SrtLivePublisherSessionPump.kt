package video.pose.app.media.live

import kotlinx.coroutines.withTimeoutOrNull

/**
 * A timeout is not an error here: the result is dropped and pump just returns.
 */
private suspend fun SrtLivePublisher.Session.pump(timeoutMs: Long) {
    // Waits for a wake-up signal, giving up once the timeout has passed.
    withTimeoutOrNull(timeoutMs) {
        wakeChannel.receive()
    }
}
