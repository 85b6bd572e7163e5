package video.pose.app.album.demos

import video.pose.app.album.Clip
import video.pose.app.album.ClipKey

/**
 * The clip key space for demo clips.
 *
 * [RUN] is the run id of every demo key and [RIDER] the rider id of every
 * demo clip; the demo id travels as the key's session id.
 */
object DemoClips {
    /**
     * RIDER and RUN hold the same text but are checked against different fields, riderId and
     * runId.
     */
    const val RIDER = "demo"
    const val RUN = "demo"

    /** The key naming one demo clip. */
    fun key(demoId: String): ClipKey =
        ClipKey(demoId, RUN)

    /** True iff [key] has the demo run id and a demo session id. */
    fun isDemo(key: ClipKey): Boolean =
        key.runId == RUN && DemoIds.demo(key.sessionId)

    /** True iff [clip] has the demo rider id and a demo key. */
    fun isDemo(clip: Clip): Boolean = clip.riderId == RIDER && isDemo(clip.key)

    /** The playable ref for a demo clip. */
    fun ref(demoId: String): String = "demo:$demoId"
}
