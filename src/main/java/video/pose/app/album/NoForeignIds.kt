package video.pose.app.album

/** Default foreign-id source: hides nothing. */
private suspend fun noForeignIds(): Set<String> = emptySet()
