package video.pose.app.ui.album

import video.pose.app.album.WatchAnchor
import kotlin.math.abs

/**
 * Decides when the leader's playback anchor should be pushed to the followers.
 */
internal class LeaderPublisher {
    private var last: WatchAnchor? = null

    /** Whether this anchor should be pushed: true for the first anchor, for any playback-model
     *  change (camera, stream, play/pause, speed), and when the position has drifted from the
     *  last pushed anchor's projection by more than [TOLERANCE_MS]. */
    fun observe(anchor: WatchAnchor): Boolean {
        val prev = last
        // Drift is measured against the last pushed anchor, so small slips accumulate.
        if (prev == null) { last = anchor; return true }
        val modelChanged = prev.cameraId != anchor.cameraId ||
            prev.streamId != anchor.streamId ||
            prev.playing != anchor.playing ||
            prev.speed != anchor.speed
        if (modelChanged) { last = anchor; return true }
        val slipUs = abs(prev.positionUsAt(anchor.atMs) - anchor.sourcePtsUs)
        // Compares in microseconds: 250 ms is 250,000 µs. Strictly greater, so exactly 250 ms is
        // not pushed.
        return (slipUs > TOLERANCE_MS * 1_000L).also { if (it) last = anchor }
    }

    /**
     * The next observed anchor is then always pushed.
     */
    fun reset() { last = null }

    companion object {
        /** Position drift, in milliseconds, that is still tolerated without a push. */
        const val TOLERANCE_MS = 250L
    }
}
