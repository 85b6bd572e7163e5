package video.pose.core.camera

/** Default flag publisher: does nothing. */
internal val defaultPublishLiveness: suspend (Boolean) -> Unit = { }
