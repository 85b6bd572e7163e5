package video.pose.core.interval

/** Marker interface for state messages. */
sealed interface StateMessage
