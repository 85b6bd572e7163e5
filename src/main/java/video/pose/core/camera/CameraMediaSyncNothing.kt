package video.pose.core.camera

/** Default provider: yields no value. */
internal val defaultNoResult: suspend () -> Any? = { null }
