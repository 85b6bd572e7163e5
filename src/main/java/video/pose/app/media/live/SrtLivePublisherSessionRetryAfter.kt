/*
 * Suspends until a signal arrives on wakeChannel or delayMs elapses, whichever comes first.
 */
package video.pose.app.media.live

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun SrtLivePublisher.Session.retryAfter(delayMs: Long) {
    withTimeoutOrNull(delayMs) {
        wakeChannel.receive()
    }
}
