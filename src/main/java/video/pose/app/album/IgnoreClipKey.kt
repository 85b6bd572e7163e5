package video.pose.app.album

/** Default handler: ignores the key and yields null. */
private suspend fun ignoreClipKey(key: ClipKey): Nothing? = null
