package video.pose.app.chat

/** Outcome of asking the relay to start/stop this member's camera in a group. */
sealed interface CameraPublishAnswer {
    /** Accepted at [revision]; [camera] is the resulting camera state. */
    data class Published(val camera: Boolean, val revision: Long) : CameraPublishAnswer

    /** The setting changed since it was read; [camera] and [revision] are the current values. */
    data class Conflict(val camera: Boolean, val revision: Long) : CameraPublishAnswer

    /** The relay refused with HTTP [status]; [code] is its refusal code when it sent one. */
    data class Refused(val status: Int, val code: String?) : CameraPublishAnswer

    /** Relay/network/session failure or malformed reply. */
    object Unavailable : CameraPublishAnswer
}
