/*
 * Immutable snapshot that LiveViews.derive builds from publish and delivery state, with defaults
 * filling absent inputs.
 */
package video.pose.core.media

data class LiveView(
    val streamName: String?,
    val phase: LivePhase,
    val notice: LiveNotice,
    val delayed: Boolean,
    val queuedMs: Long,
    val droppedMs: Long,
    val gaps: List<LiveGap>,
    val omittedGapCount: Int,
    val fetchPlayUrl: Boolean,
    val renditions: List<String>,
    val recordingReady: Boolean,
)
