/*
 * Models each outcome of acquiring a recognition attempt; only Ready carries an attempt and only
 * Refused carries a reason.
 */
package video.pose.app.speech

sealed interface SpeechRecognitionAcquire {
    data class Ready(val attempt: SpeechRecognitionAttempt) : SpeechRecognitionAcquire
    data class Refused(val reason: String) : SpeechRecognitionAcquire
    data object Transient : SpeechRecognitionAcquire
    data object Abandoned : SpeechRecognitionAcquire
}
