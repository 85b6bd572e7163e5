package video.pose.app.rider

/**
 * Returns the context only if it pairs the requested camera phone.
 */
internal suspend fun portsCameraLookup(
    camera: String,
    context: suspend () -> Pair<String, Long>?,
): Pair<String, Long>? = context()?.takeIf { it.first == camera }
