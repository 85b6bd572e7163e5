package video.pose.app.summary

/**
 * What one in-narration reference points at: a [Run], a [Demo] dataset, or a source chat [Message].
 * `ms` is the selected timecode in milliseconds; `atMs` defaults to it.
 */
sealed interface DaySummaryLink {
    /**
     * atMs must stay declared after ms, since its default reads ms; anchor defaults to RUN here
     * but DEMO in Demo.
     */
    data class Run(val riderId: String, val sessionId: String, val runId: String, val cameraId: String?, val streamId: String?, val ms: Long, val anchor: RunAnchor = RunAnchor.RUN, val voiceoverId: String? = null, val atMs: Long = ms, val markId: String? = null) : DaySummaryLink
    data class Demo(val demoId: String, val streamId: String?, val ms: Long, val anchor: RunAnchor = RunAnchor.DEMO, val atMs: Long = ms, val voiceoverId: String? = null, val markId: String? = null) : DaySummaryLink
    /**
     * sentAtMs is 0 when no send time is given.
     */
    data class Message(val id: String, val sentAtMs: Long = 0L) : DaySummaryLink
}
