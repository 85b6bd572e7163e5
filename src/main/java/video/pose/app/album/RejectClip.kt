package video.pose.app.album

// Default predicate: never matches a clip.
private suspend fun rejectClip(key: ClipKey): Boolean = false
