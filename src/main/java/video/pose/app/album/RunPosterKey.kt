package video.pose.app.album

/** poster 的键：相机、会话、run。 */
data class RunPosterKey(val cameraId: String, val sessionId: String, val runId: String)
