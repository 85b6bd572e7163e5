package video.pose.app.media

/**
 * What a configured capture session reported about its timestamps.
 */
class SessionReport(
    val timestampBase: Int?,
    val readoutTimestampsDisabled: Boolean?,
)
