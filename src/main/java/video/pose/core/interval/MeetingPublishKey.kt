/*
 * Identifies a published share; construction fails unless all three ids are non-blank.
 */
package video.pose.core.interval

data class MeetingPublishKey(val meetingId: String, val participantId: String, val shareId: String) {
    init {
        require(meetingId.isNotBlank() && participantId.isNotBlank() && shareId.isNotBlank())
    }
}
