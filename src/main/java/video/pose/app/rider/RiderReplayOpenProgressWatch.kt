package video.pose.app.rider

import kotlin.jvm.internal.Ref
import video.pose.app.media.playback.IndexedPlaybackOwner

/**
 * Follows the playback progress: first-frame timing, the clock origin per
 * segment and player errors, rendering the session after each update.
 */
internal class RiderReplayOpenProgressWatch(private val owner: IndexedPlaybackOwner, private val openTold: Ref.BooleanRef, private val measure: (String) -> Unit, private val replay: RiderReplay, private val openedAtMs: Long, private val next: RiderReplay.Session) {
    /**
     * Never returns normally, and openTold comes from outside, so the caller decides what counts
     * as once.
     */
    suspend fun collect(): Nothing = owner.progress.collect(RiderReplayOpenProgressCollector(openTold, measure, replay, openedAtMs, next))
}
