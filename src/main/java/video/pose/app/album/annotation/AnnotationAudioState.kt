/*
 * Models four states of annotation audio, from idle through recording and sealing to sealed.
 */
package video.pose.app.album.annotation

sealed interface AnnotationAudioState {
    data object Idle : AnnotationAudioState
    data class Recording(val sessionId: String, val startedAtMs: Long) : AnnotationAudioState
    data class Sealing(val sessionId: String) : AnnotationAudioState
    /**
     * Unlike the other states, this holds a completion rather than a session id.
     */
    data class Sealed(val completion: AnnotationAudioCompletion) : AnnotationAudioState
}
