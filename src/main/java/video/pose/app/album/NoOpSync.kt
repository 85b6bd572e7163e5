package video.pose.app.album

/** 空操作。 */
internal val noOpSync: suspend () -> Unit = {}
