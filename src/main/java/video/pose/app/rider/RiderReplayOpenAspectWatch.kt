package video.pose.app.rider

import video.pose.app.media.playback.IndexedPlaybackOwner

/** Keeps the session's aspect in step with the player's video size. */
internal class RiderReplayOpenAspectWatch(private val owner: IndexedPlaybackOwner, private val next: RiderReplay.Session, private val replay: RiderReplay) {
    /**
     * Returns Nothing, so it ends only by cancellation or an exception.
     */
    suspend fun collect(): Nothing = owner.videoSize.collect(RiderReplayOpenAspectCollector(next, replay))
}
