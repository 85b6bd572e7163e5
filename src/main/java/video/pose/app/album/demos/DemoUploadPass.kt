package video.pose.app.album.demos

/**
 * What one owner pass accomplished, for the caller's wake decision.
 */
data class DemoUploadPass(val advanced: Boolean)
