package video.pose.app.ui.album.player.comments

import video.pose.app.album.ClipKey
import video.pose.app.album.RunKey

/** Identifies a run by plain strings; converts to and from the typed run key. */
data class VideoKey(val riderId: String, val sessionId: String, val runId: String) {
    /**
     * Builds a new RunKey on every read rather than storing one.
     */
    val run: RunKey get() = RunKey(riderId, ClipKey(sessionId, runId))

    companion object {
        fun of(run: RunKey) = VideoKey(run.riderId, run.clip.sessionId, run.clip.runId)
    }
}
