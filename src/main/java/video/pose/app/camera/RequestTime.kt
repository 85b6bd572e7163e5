package video.pose.app.camera

/** A suspending step that completes immediately. */
internal suspend fun requestTime() {}
