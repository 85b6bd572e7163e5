package video.pose.app.nearby.aware

/** Update step of the publish setup; it does nothing. */
internal suspend fun ensurePublishUpdate() {}
