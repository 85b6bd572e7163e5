package video.pose.app.album

/**
 * Fetch that has nothing to pull and always yields an empty map.
 */
val EmptyClipMapFetch: suspend () -> Map<String, String> = { emptyMap<String, String>() }
