package video.pose.core.interval

import kotlinx.serialization.Serializable

/** Outcome of an interval command. */
@Serializable
enum class CommandDisposition { ACCEPTED, REFUSED, PENDING_TIME }
