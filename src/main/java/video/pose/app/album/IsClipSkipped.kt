package video.pose.app.album

/**
 * Reports every clip as not skipped.
 */
val IsClipSkipped: suspend (String) -> Boolean = { false }
