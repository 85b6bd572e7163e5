/*
 * Applies each playback progress update to the session, reporting first-frame timing once,
 * resetting the clock origin per segment and keeping the latest player error, then renders the
 * session.
 */
package video.pose.app.rider

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.media.playback.IndexedPlaybackOwner

internal class RiderReplayOpenProgressCollector(private val openTold: Ref.BooleanRef, private val measure: (String) -> Unit, private val replay: RiderReplay, private val openedAtMs: Long, private val next: RiderReplay.Session) :
    FlowCollector<IndexedPlaybackOwner.Progress> {
    override suspend fun emit(value: IndexedPlaybackOwner.Progress) {
        val progress = value
        if (!openTold.element && progress.stage == IndexedPlaybackOwner.Stage.FIRST_RENDERED) {
            // Reports the time to the first rendered frame once per open.
            openTold.element = true
            // Measured on the replay's elapsed clock: opened at 1000 and rendered at 1350 gives
            // ttffMs=350.
            measure("event=play_open kind=album route=online ttffMs=${replay.elapsedMs() - openedAtMs}")
        }
        if (progress.segment != next.clockSegment) {
            // A new segment gets its own clock origin.
            next.clockSegment = progress.segment
            next.firstPtsUs = null
        }
        // Because the reset above runs first, a segment change on a FIRST_RENDERED update takes
        // this update's PTS as the origin.
        if (progress.stage == IndexedPlaybackOwner.Stage.FIRST_RENDERED && next.firstPtsUs == null) {
            next.firstPtsUs = progress.scheduledFramePtsUs
        }
        // A null error keeps the previous one.
        progress.playerError?.let { next.lastError = it }
        replay.render(next)
    }
}
