package video.pose.app.media.originals

import video.pose.core.media.StreamTimingStore
import video.pose.core.media.TimingUntrustedReason

/**
 * Passes every timing write to [delegate] and reports each invalidated stream id
 * to [invalidated] once the delegate has taken the invalidation.
 */
class VetoKickingTimingStore(
  private val delegate: StreamTimingStore,
  private val invalidated: (String) -> Unit,
) : StreamTimingStore {
  override suspend fun invalidateStreamTiming(streamId: String, reason: TimingUntrustedReason, recordedElapsedMs: Long) {
    delegate.invalidateStreamTiming(streamId, reason, recordedElapsedMs)
    // Reported only after the delegate write returned: a failing delegate write
    // is never reported, and a failing report is swallowed.
    runCatching { invalidated(streamId) }
  }

  /**
   * Finalisation passes straight through and is never reported to [invalidated]. Only invalidation
   * is reported, so [invalidated] never fires for a finalised stream.
   */
  override suspend fun finaliseStreamTiming(streamId: String, finalisedElapsedMs: Long) =
    delegate.finaliseStreamTiming(streamId, finalisedElapsedMs)
}
