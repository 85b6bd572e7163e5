package video.pose.core.media

/** Typed media format failure carrying a machine-readable [reason]. */
class MediaFormatException(
    val reason: String,
    message: String = reason,
) : IllegalArgumentException(message)
