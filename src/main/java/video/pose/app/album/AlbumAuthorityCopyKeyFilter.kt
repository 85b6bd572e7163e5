package video.pose.app.album

/**
 * Copy-key filter that admits no key.
 */
internal val albumCopyKeyFilter: suspend (CopyKey) -> Boolean = { false }
