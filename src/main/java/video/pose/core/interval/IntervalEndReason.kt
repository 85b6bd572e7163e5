/*
 * Enumerates the serializable reasons why an interval ended.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one changes encoded values.
 */
@Serializable
enum class IntervalEndReason { RIDER_END, MAX_DURATION, CAMERA_STOP, CAPTURE_FAILURE }
