package video.pose.core.rider

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import video.pose.core.clock.ClockSync
import video.pose.core.control.ControlSession

/**
 * Runs [RiderCore.config]'s clock sync samples concurrently and forwards each
 * non-null sample to [inbox]. Closes [inbox] once every sample has been
 * collected or failed.
 */
internal suspend fun RiderCore.syncClockOnFirstSample(
    session: ControlSession,
    inbox: Channel<ClockSync.Sample>,
) {
    try {
        coroutineScope {
            // Zero samples closes the inbox without sending anything.
            repeat(config.clockSyncSamples) {
                launch {
                    clockSample(session)?.let { inbox.send(it) }
                }
            }
        }
    } finally {
        // Closed in finally so receivers stop even when a sample throws or the caller is
        // cancelled.
        inbox.close()
    }
}
