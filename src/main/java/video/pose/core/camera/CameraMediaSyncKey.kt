package video.pose.core.camera

/** Default run marker: does nothing. */
internal val defaultMarkSyncedRun: suspend (String) -> Unit = { }
