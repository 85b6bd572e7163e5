/*
 * Serializable set of states that a preview lease can report.
 */
package video.pose.core.interval

import kotlinx.serialization.Serializable

@Serializable
public enum class PreviewLeaseState { OPENING, LIVE, CLOSED, EXPIRED, STOPPED, FAILED, REFUSED }
