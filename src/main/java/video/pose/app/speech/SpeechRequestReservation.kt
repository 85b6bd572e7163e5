/*
 * Outcome of reserving a speech request: either a ready row, or a refusal with its reason.
 */
package video.pose.app.speech

sealed interface SpeechRequestReservation {
    data class Ready(val row: SpeechRecognitionRequestRow) : SpeechRequestReservation
    data class Refused(val reason: String) : SpeechRequestReservation
}
