/*
 * Sends a veto body for one stream to a backend and gets back one of three sealed answers.
 */
package video.pose.core.cloud

interface StreamTimingVetoBackend {
    suspend fun put(streamId: String, body: String): StreamTimingVetoAnswer
}

/** The backend's answer to one veto. */
sealed interface StreamTimingVetoAnswer {
    data object Accepted : StreamTimingVetoAnswer
    data object WrongCamera : StreamTimingVetoAnswer
    data class Refused(val code: String) : StreamTimingVetoAnswer
}
