/*
 * Result of one recording session: whether it was interrupted, the capture if any, and an optional
 * seal failure.
 */
package video.pose.app.album.annotation

data class AnnotationAudioCompletion(
    val sessionId: String,
    val interrupted: Boolean,
    val capture: AnnotationAudioCapture?,
    val failure: AnnotationAudioSealFailure? = null,
)
