/*
 * Sealed id wrapping a run, preview or meeting key, allowing exhaustive when-matching.
 */
package video.pose.core.interval

sealed interface CaptureDemandId {
    data class Run(val key: RunKey) : CaptureDemandId
    data class Preview(val key: PreviewKey) : CaptureDemandId
    data class Meeting(val key: MeetingPublishKey) : CaptureDemandId
}
