package video.pose.app.media

/**
 * What a configured capture session reported about its timestamps.
 */
internal class SessionReport(
    val timestampBase: Int?,
    val readoutTimestampsDisabled: Boolean?,
)
