package video.pose.app.media.live

import video.pose.core.media.VideoCodecFamily

/** 编码参数。Enhanced RTMP 与 SRT 共用。 */
data class LiveVideoSetup(
    val codec: VideoCodecFamily,
    val params: LiveParameterSets,
    val width: Int,
    val height: Int,
    val fps: Int,
    /** SRT 接收预缓冲（ms）。Enhanced RTMP 忽略。 */
    val srtLatencyMs: Int = DEFAULT_SRT_LATENCY_MS,
    val bitrateBps: Int = 0,
) {
    companion object {
        /**
         * For example, 1000 ms becomes 1_000_000 µs when SRT connect passes it to setLatency.
         */
        const val DEFAULT_SRT_LATENCY_MS = 1000
    }
}
